/*
 * Builds ACTION_VIEW intents for documents, either with an explicit MIME type or without one.
 */
package ch.garrenia.zeiterfassung.helper

import android.content.Intent
import android.net.Uri

/**
 * Intents that open a document in another app; content URIs are granted for reading.
 */
object DocumentsIntentHelper {
    fun createUrlIntent(uri: Uri): Intent =
        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * setDataAndType is needed because setData alone clears the type and setType alone clears the
     * data.
     */
    fun createIntentWithMimeType(uri: Uri, mimeType: String): Intent =
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
