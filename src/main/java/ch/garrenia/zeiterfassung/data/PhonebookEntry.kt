/*
 * Holds one phonebook entry and builds its display name, with the first part in bold, from a name
 * order set on each instance. The same order decides sorting, so entries should all get the same
 * setting before they are sorted.
 */
package ch.garrenia.zeiterfassung.data

import android.text.Spanned
import androidx.core.text.bold
import androidx.core.text.buildSpannedString

/**
 * An entry of the phonebook as the server gives it. setFirstNameFirst picks the name that leads
 * the combined name (in bold); entries are ordered by the combined name, ignoring case.
 */
data class PhonebookEntry(
    val id: Long,
    val firstName: String,
    val name: String,
    val email: String?,
    val phoneNumber: String?,
    val mobilePhoneNumber: String?
) : Comparable<PhonebookEntry> {
    /** Display state only: not part of the server's JSON. */
    @Transient
    private var firstNameFirst = true

    fun setFirstNameFirst(firstNameFirst: Boolean) {
        this.firstNameFirst = firstNameFirst
    }

    /** e.g. "**Max** Muster", or "**Muster** Max" when the family name comes first. */
    fun getCombinedName(): Spanned = buildSpannedString {
        bold { append(if (firstNameFirst) firstName else name) }
        append(" ")
        append(if (firstNameFirst) name else firstName)
    }

    /**
     * Compares the plain text of the combined names, ignoring case. For example, "anna Meier"
     * sorts before "Bruno Ab" because 'a' comes before 'b'.
     */
    override fun compareTo(other: PhonebookEntry): Int =
        getCombinedName().toString().compareTo(other.getCombinedName().toString(), ignoreCase = true)
}
