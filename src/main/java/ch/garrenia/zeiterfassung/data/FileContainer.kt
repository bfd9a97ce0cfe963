package ch.garrenia.zeiterfassung.data

import java.io.File

/** A file handed on for upload, with its MIME type. */
data class FileContainer(
    val file: File,
    val mimeType: String,
)
