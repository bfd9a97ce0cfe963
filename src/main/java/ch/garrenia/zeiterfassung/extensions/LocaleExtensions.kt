package ch.garrenia.zeiterfassung.extensions

import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment

/**
 * The locales of the fragment's resources (configuration), in order of preference.
 */
val Fragment.resourcesLocalesCompat: LocaleListCompat
    get() = ConfigurationCompat.getLocales(resources.configuration)
