/*
 * Lets task form code report a failed send through the fragment's sendFailed method.
 */
package ch.garrenia.zeiterfassung.activities.main.tasks.create

internal fun TaskFormFragment.notifySendFailure() {
    sendFailed()
}
