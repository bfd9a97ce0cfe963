package ch.garrenia.zeiterfassung.data

/**
 * A category of the documents module with its documents.
 */
data class DocumentCategory(
    val name: String,
    val documents: List<Document>
)
