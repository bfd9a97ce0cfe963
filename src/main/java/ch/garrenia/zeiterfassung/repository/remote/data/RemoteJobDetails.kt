package ch.garrenia.zeiterfassung.repository.remote.data

/** A job as the server gives it; content is its HTML body. */
data class RemoteJobDetails(val content: String)
