/*
 * Gives every main screen nullable access to its hosting MainActivity and IntranetApplication,
 * plus two helpers built on them. hideKeyboard closes the soft keyboard for each view a subclass
 * has registered, and requireBaseUrl reads the server base URL from the application's
 * RepositoryManager.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import ch.garrenia.zeiterfassung.IntranetApplication

/**
 * Base of the screens shown in MainActivity.
 */
open class MainActivityFragment : Fragment() {
    /**
     * Null when the fragment is detached or hosted by another activity type; the safe cast returns
     * null instead of throwing ClassCastException.
     */
    val mainActivity: MainActivity?
        get() = activity as? MainActivity

    val intranetApplication: IntranetApplication?
        get() = activity?.application as? IntranetApplication

    /** Views whose soft keyboard hideKeyboard closes. */
    val hideKeyboardViews = mutableListOf<View>()

    /**
     * Does nothing when the fragment has no context or no views are registered. Registering views
     * is up to subclasses, which add them to hideKeyboardViews.
     */
    fun hideKeyboard() {
        val inputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        for (view in hideKeyboardViews) {
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /** The server's base URL, e.g. as the base of HTML shown in a WebView. */
    fun requireBaseUrl(): String =
        requireNotNull(intranetApplication) { "not attached to the intranet application" }.repositoryManager.baseUrl.toString()
}
