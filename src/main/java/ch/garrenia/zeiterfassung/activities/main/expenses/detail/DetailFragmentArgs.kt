/*
 * Reads the expense detail screen's id argument from a navigation Bundle, throwing when the key is
 * absent.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.detail

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Carries the required "id" argument, the id of the expense to show.
 */
data class DetailFragmentArgs(
    public val id: Long
) : NavArgs {
    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): DetailFragmentArgs {
            bundle.setClassLoader(DetailFragmentArgs::class.java.classLoader)
            val __id : Long
            // getLong returns 0 for a missing key, so this containsKey check is what turns an
            // absent id into an error instead of id 0.
            if (bundle.containsKey("id")) {
                __id = bundle.getLong("id")
            } else {
                throw IllegalArgumentException("Required argument \"id\" is missing and does not have an android:defaultValue")
            }
            return DetailFragmentArgs(__id)
        }
    }
}
