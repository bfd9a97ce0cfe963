/*
 * Carries one optional string argument, instant, to the day screen, turning it into and out of a
 * Bundle or a SavedStateHandle under the key "instant". When the key is missing on the way in, the
 * result is null rather than an error.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.day

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class DayFragmentArgs(
    public val instant: String? = null
) : NavArgs {
    public fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("instant", this.instant)
        return result
    }

    public fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("instant", this.instant)
        return result
    }

    public companion object {
        @JvmStatic
        public fun fromBundle(bundle: Bundle): DayFragmentArgs {
            // Points the bundle at this class's loader before any value is read from it.
            bundle.setClassLoader(DayFragmentArgs::class.java.classLoader)
            val __instant : String?
            if (bundle.containsKey("instant")) {
                __instant = bundle.getString("instant")
            } else {
                // A missing key yields null, which is also the constructor's default, so both
                // paths build the same object.
                __instant = null
            }
            return DayFragmentArgs(__instant)
        }

        @JvmStatic
        public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): DayFragmentArgs {
            val __instant : String?
            if (savedStateHandle.contains("instant")) {
                __instant = savedStateHandle["instant"]
            } else {
                __instant = null
            }
            return DayFragmentArgs(__instant)
        }
    }
}
