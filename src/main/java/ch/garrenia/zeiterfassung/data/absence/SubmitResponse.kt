/*
 * Closed set of submit outcomes; only RuleSpecified carries data, and callers can match
 * exhaustively with when.
 */
package ch.garrenia.zeiterfassung.data.absence

sealed class SubmitResponse {
    object Success            : SubmitResponse()
    object Overlap            : SubmitResponse()
    class RuleSpecified(val message: String, val rule: String)  : SubmitResponse()
    object GeneralError       : SubmitResponse()
}
