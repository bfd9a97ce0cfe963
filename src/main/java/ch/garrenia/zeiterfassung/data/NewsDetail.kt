package ch.garrenia.zeiterfassung.data

/** The content of one news: its HTML body and the documents attached to it. */
data class NewsDetail(val htmlBody: String, val documents: List<NewsDocument>)

/** url is absolute or relative to the base URL. */
data class NewsDocument(val name: String?, val mimeType: String, val url: String)
