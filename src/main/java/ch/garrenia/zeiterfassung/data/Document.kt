package ch.garrenia.zeiterfassung.data

/**
 * A document of the documents module; url is absolute or relative to the server's base URL.
 */
data class Document(
    val name: String,
    val mimeType: String,
    val url: String
)
