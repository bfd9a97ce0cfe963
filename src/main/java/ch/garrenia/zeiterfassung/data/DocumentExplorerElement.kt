/*
 * Explorer entries are either a file with metadata or a directory path; the sealed parent lets a
 * when cover both without an else branch.
 */
package ch.garrenia.zeiterfassung.data

import ch.garrenia.zeiterfassung.helper.FilesizeHelper

sealed class DocumentExplorerElement {

    data class DocumentExplorerFile(
        val id : Long,
        val mimeType : String,
        val title : String,
        val description : String?,
        val fileName : String,
        val fileSize : Long,
        val url : String,
        val keywords : List<String>
    ) : DocumentExplorerElement() {
        /**
         * Computed once at construction and declared in the body, so equals, hashCode and copy
         * ignore it.
         */
        val readableFileSize = FilesizeHelper.createDecimalFileSize(fileSize)
    }
    data class DocumentExplorerDirectory(
        val title : String,
        val directoryPath : String,
    ) : DocumentExplorerElement()
}
