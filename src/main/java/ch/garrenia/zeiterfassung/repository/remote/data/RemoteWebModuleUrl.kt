package ch.garrenia.zeiterfassung.repository.remote.data

/** The address of a web module's page for the logged-in user. */
data class RemoteWebModuleUrl(val url: String)
