/*
 * Immutable user record with value-based equality from the data class, plus a computed display
 * name.
 */
package ch.garrenia.zeiterfassung.data

data class User(
    val id: Long,
    val number: String,
    val name: String,
    val firstName: String,
    val username: String,
    val email: String?,
    val mobilePhoneNumber: String?,
    val phoneNumber: String?,
    val emergencyPhoneNumber: String?,
    val role: String,
    val qualiAppVisible: Boolean?,
    val timeAppVisible: Boolean?,
    val vacationBalance: Float?,
    val active: Int,
    val loginDisabled: Int,
    val sendbirdUserId: String? = null
) {
    /**
     * Trim removes the joining space when either part is empty, so firstName "Ana" with name ""
     * gives "Ana".
     */
    val fullName: String
        get() = "$firstName $name".trim()
}
