package ch.garrenia.zeiterfassung.repository.remote.data

import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerDirectory
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerFile

/**
 * A directory of the document explorer as the server sends it: its subdirectories and files.
 */
data class RemoteDocumentExplorerDirectory(
    val directories: List<DocumentExplorerDirectory>,
    val files: List<DocumentExplorerFile>
)
