package ch.garrenia.zeiterfassung.extensions

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner

/**
 * The view's lifecycle owner, or null while the fragment has no view (viewLifecycleOwner would
 * throw then).
 */
fun Fragment.safeViewLifecycleOwner(): LifecycleOwner? = if (view != null) viewLifecycleOwner else null
