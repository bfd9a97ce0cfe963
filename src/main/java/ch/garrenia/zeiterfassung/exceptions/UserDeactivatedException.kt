package ch.garrenia.zeiterfassung.exceptions

/**
 * The server refused a request because the logged-in user is deactivated. It is no IOException, so
 * callers tell it apart from network failures.
 */
class UserDeactivatedException(message: String? = "user deactivated") : Exception(message)
