/*
 * Models one piece of support info with its key, label resource, value and visibility flag.
 * submittablePair gives the key and value for sending.
 */
package ch.garrenia.zeiterfassung.activities.main.profile.support

import androidx.annotation.StringRes

/**
 * One entry of the support info: sent under key, shown with its label when showToUser.
 */
data class SupportInfoElement(
    val key: String,
    @StringRes val label: Int,
    val value: String,
    val showToUser: Boolean
) {
    /**
     * Built again on each access; for example, key "k" with value "v" gives the pair "k" to "v".
     */
    val submittablePair: Pair<String, String>
        get() = key to value
}
