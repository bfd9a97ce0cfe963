/*
 * Asks the server for the lowest version code it still supports and compares it with this build's
 * VERSION_CODE. runAppUpdateCheck stores the result in updateRequired, which openPlayStore reads
 * later, so openPlayStore does nothing until a check has found that an update is required. The
 * callbacks run in this order: onStart, the loading screen shown, the loading screen hidden, then
 * either onError or onComplete.
 */
package ch.garrenia.zeiterfassung.helper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import ch.garrenia.zeiterfassung.BuildConfig
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.repository.RepositoryManager
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compares this build with the minimum version code the server asks for. An older build has to be
 * updated from the store before it is used.
 */
object AppUpdateChecker {
    /**
     * Shared by both methods and kept for the life of the process. Each completed check overwrites
     * it, and a failed check leaves it as it was.
     */
    private var updateRequired = false

    /**
     * onStart runs before the check, onError when the server could not be asked, and onComplete
     * tells whether an update is required. Outside the splash screen a required update opens the
     * store at once.
     */
    suspend fun runAppUpdateCheck(
        activity: Activity,
        repositoryManager: RepositoryManager?,
        isSplashScreen: Boolean,
        onStart: () -> Unit = {},
        setLoadingScreenVisibility: (Boolean) -> Unit = {},
        onError: () -> Unit = {},
        onComplete: (updateAvailable: Boolean) -> Unit = {}
    ) {
        onStart()
        setLoadingScreenVisibility(true)
        // IO and JSON failures become null. A null repositoryManager also gives null, which leads
        // to onError. Any other exception is passed on after the finally block.
        val appVersion = try {
            repositoryManager?.loadAppVersionRemote()
        } catch (e: IOException) {
            null
        } catch (e: JsonDataException) {
            null
        } finally {
            // Runs on every path, including exceptions, so the loading screen never stays visible.
            setLoadingScreenVisibility(false)
        }
        if (appVersion == null) {
            onError()
            return
        }
        // For example, build 41 against a minimum of 42 needs an update; build 42 against 42 does
        // not.
        updateRequired = BuildConfig.VERSION_CODE < appVersion.minimumVersionCode
        onComplete(updateRequired)
        // On the splash screen, only onComplete reports the result and the store is not opened
        // here.
        if (!isSplashScreen && updateRequired) {
            // Switches to the main thread for startActivity and the snackbar, because the check
            // may run on another dispatcher.
            withContext(Dispatchers.Main) { openPlayStore(activity, activity.findViewById(android.R.id.content)!!) }
        }
    }

    /**
     * Opens the app's store page when the last check required an update; returns whether it did. A
     * device without a store gets a snackbar on view.
     */
    fun openPlayStore(activity: Activity, view: View): Boolean {
        if (!updateRequired) return false
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
            true
        } catch (e: ActivityNotFoundException) {
            Snackbar.make(view, R.string.app_update_error_open_store, Snackbar.LENGTH_LONG).show()
            false
        }
    }
}
