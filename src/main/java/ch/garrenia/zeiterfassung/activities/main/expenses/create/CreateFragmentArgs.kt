/*
 * Reads the expense create screen's argument out of a navigation Bundle. fromBundle first sets the
 * class loader so the Parcelable can be unparcelled, then requires the key to be present even when
 * its value is null.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.create

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType

/**
 * Carries the required "type" argument, the expense type to create; it may be null.
 */
data class CreateFragmentArgs(
    public val type: ExpenseType?
) : NavArgs {
    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): CreateFragmentArgs {
            // Needed before getParcelable, so that the Bundle can find the ExpenseType class when
            // it unparcels the value.
            bundle.setClassLoader(CreateFragmentArgs::class.java.classLoader)
            val __type : ExpenseType?
            if (bundle.containsKey("type")) {
                @Suppress("DEPRECATION")
                __type = bundle.getParcelable<Parcelable>("type") as ExpenseType?
            } else {
                throw IllegalArgumentException("Required argument \"type\" is missing and does not have an android:defaultValue")
            }
            return CreateFragmentArgs(__type)
        }
    }
}
