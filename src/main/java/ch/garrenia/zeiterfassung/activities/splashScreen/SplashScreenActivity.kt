/*
 * Shows the launch screen while app setup runs in the background, then forwards the launching
 * intent to MainActivity. Two flags gate that hand-off. setupAsync sets setupReady once the
 * repository and chat setup finish. The update-check callbacks, or the following onResume, set
 * appUpdateCheckPassed. Whichever side finishes second calls continueToMainActivity. The launching
 * intent survives recreation through saved state, so MainActivity receives the same intent content
 * even after a configuration change.
 */
package ch.garrenia.zeiterfassung.activities.splashScreen

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import ch.garrenia.zeiterfassung.IntranetApplication
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.data.Modules
import ch.garrenia.zeiterfassung.databinding.ActivitySplashScreenBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.removeFlag
import ch.garrenia.zeiterfassung.helper.AppUpdateChecker
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import ch.garrenia.zeiterfassung.helper.SendbirdHelper
import ch.garrenia.zeiterfassung.repository.RepositoryManager
import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class SplashScreenActivity : AppCompatActivity() {
    /**
     * The intent that started this screen, or the one restored from saved state. It is copied into
     * the MainActivity intent.
     */
    private lateinit var oldIntent: Intent
    private lateinit var binding: ActivitySplashScreenBinding
    /**
     * Both setupReady and appUpdateCheckPassed must be true before continuing. Each place that
     * sets one of them checks the other, so the later of the two does the hand-off.
     */
    private var setupReady = false
    private var appUpdateCheckPassed = false
    private var appUpdateDialogShown = false
    /**
     * Set by the update check when no update is available. The next onResume then counts the check
     * as passed instead of running it again.
     */
    private var continueInOnResume = false
    /**
     * Null when the application is not an IntranetApplication. In that case every repository step
     * below is skipped, but setup still counts as ready.
     */
    private val intranetApplication: IntranetApplication?
        get() {
            return application as? IntranetApplication
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen = installSplashScreen()
        // The system splash stays visible until the update check's onStart sets
        // appUpdateDialogShown.
        splashScreen.setKeepOnScreenCondition {
            !appUpdateDialogShown
        }
        super.onCreate(savedInstanceState)
        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val oldIntent = if (savedInstanceState != null && savedInstanceState.containsKey(oldIntentSavedStateKey)) {
            // From API 33 the typed getParcelable is used. Older versions use the untyped call
            // with a safe cast, which yields null if the stored value is not an Intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                savedInstanceState.getParcelable(oldIntentSavedStateKey, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable<Parcelable>(oldIntentSavedStateKey) as? Intent
            }
        } else {
            null
        }
        // On a first launch, or when nothing was saved, the activity's own start intent is used.
        this.oldIntent = oldIntent ?: intent
        createChatNotificationChannel()
        setupAsync()
    }

    override fun onResume() {
        super.onResume()
        // Any resume without the flag, for example when returning from another app, runs the
        // update check again.
        if (!continueInOnResume) {
            checkForAppUpdate()
        } else {
            // The flag is one-shot. Clearing it makes a later resume run the check again.
            continueInOnResume = false
            appUpdateCheckPassed = true
            if (setupReady) {
                continueToMainActivity()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(oldIntentSavedStateKey, oldIntent)
    }

    private fun createChatNotificationChannel() {
        // API 24 and later get default importance; older versions pass IMPORTANCE_NONE.
        val channelImportance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager.IMPORTANCE_DEFAULT
        } else {
            NotificationManager.IMPORTANCE_NONE
        }
        NotificationHelper.createNotificationChannel(
            context = this,
            groupId = "chat_group",
            groupNameBuilder = {
                setName(getString(R.string.chat_notification_group_name))
            },
            channelId = "chat_channel",
            channelImportance = channelImportance,
            channelBuilder = {
                setName(getString(R.string.chat_notification_channel_name))
                setDescription(getString(R.string.chat_notification_channel_description))
                setShowBadge(true)
            }
        )
    }

    private fun setupAsync() = lifecycleScope.launchWhenCreated {
        // These suspending calls run one after another, each starting only after the previous one
        // returns. updateClientConfig gets a builder that reads the module flags from resources.
        val repositoryManager = intranetApplication?.repositoryManager

        repositoryManager?.updateBaseUrlCustomer()
        repositoryManager?.updateClientConfig { createModulesFromResources() }
        repositoryManager?.initializeSendbird()
        repositoryManager?.updateLoggedInState()

        // Badges and the chat login need a non-null repository manager.
        if (repositoryManager != null) {
            updateBadges(repositoryManager)
            updateSendbird(repositoryManager)
        }

        // Set before checking appUpdateCheckPassed, so an update callback that arrives later sees
        // setup as ready and continues by itself.
        setupReady = true
        if (appUpdateCheckPassed) {
            // Switches to the main thread before starting the next activity.
            withContext(Dispatchers.Main) {
                continueToMainActivity()
            }
        }
    }

    /**
     * Each module flag is read from a boolean resource.
     */
    private fun createModulesFromResources(): Modules {
        return Modules(
            news = resources.getBoolean(R.bool.news_module_available),
            quality = resources.getBoolean(R.bool.quality_report_module_available),
            timelogBasic = resources.getBoolean(R.bool.timelog_basic_module_available),
            timelogQR = resources.getBoolean(R.bool.timelog_qr_module_available),
            timelogWV = resources.getBoolean(R.bool.timelog_wv_module_available),
            documents = resources.getBoolean(R.bool.documents_module_available),
            documentExplorer = resources.getBoolean(R.bool.document_explorer_module_available),
            phonebook = resources.getBoolean(R.bool.phone_book_module_available),
            jobs = resources.getBoolean(R.bool.jobs_module_available),
            surveys = resources.getBoolean(R.bool.surveys_module_available),
            enrollments = resources.getBoolean(R.bool.enrollments_module_available),
            surveysWV = resources.getBoolean(R.bool.surveys_wv_module_available),
            academyWV = resources.getBoolean(R.bool.academy_wv_module_available),
            absence = resources.getBoolean(R.bool.absence_module_available),
            damageReport = resources.getBoolean(R.bool.damage_report_module_available),
            tasks = resources.getBoolean(R.bool.tasks_module_available),
            timesheet = resources.getBoolean(R.bool.timesheet_module_available),
            expenses = resources.getBoolean(R.bool.expenses_module_available),
            emergencyNumbers = resources.getBoolean(R.bool.emergency_numbers_module_available),
            ideaBox = resources.getBoolean(R.bool.idea_box_module_available),
            chat = resources.getBoolean(R.bool.chat_module_available),
            workReport = resources.getBoolean(R.bool.work_report_module_available),
        )
    }

    /**
     * The launchWhenResumed block only runs while the activity is resumed.
     */
    private fun checkForAppUpdate() = lifecycleScope.launchWhenResumed {
        AppUpdateChecker.runAppUpdateCheck(
            activity = this@SplashScreenActivity,
            repositoryManager = intranetApplication?.repositoryManager,
            isSplashScreen = true,
            onStart = {
                appUpdateDialogShown = true
            },
            onError = {
                appUpdateCheckPassed = true
                if (setupReady) {
                    // A failed check counts as passed, so an error never blocks the user from
                    // entering the app.
                    continueToMainActivity()
                }
            },
            onComplete = { updateAvailable ->
                continueInOnResume = !updateAvailable
                val openPlayStore = AppUpdateChecker.openPlayStore(this@SplashScreenActivity, binding.root)
                if (updateAvailable) {
                    // When an update is available, the splash closes without ever continuing to
                    // MainActivity.
                    finish()
                } else if (!openPlayStore) {
                    // If no update is available and openPlayStore returned false, the app
                    // continues at once. If it returned true, continueInOnResume makes the next
                    // onResume continue instead.
                    appUpdateCheckPassed = true
                    if (setupReady) {
                        continueToMainActivity()
                    }
                }
            },
        )
    }

    /**
     * Fetches badges remotely and stores them locally. A null result, IO errors, JSON errors and a
     * deactivated user are only logged, so setup goes on. Any other exception escapes into
     * setupAsync.
     */
    private suspend fun updateBadges(repositoryManager: RepositoryManager) {
        try {
            val badges = repositoryManager.loadBadgesRemote()
            if (badges != null) {
                repositoryManager.saveBadgesLocal(badges)
            } else {
                // The treeCount check skips the log call when no Timber tree is planted.
                if (Timber.treeCount > 0) {
                    Timber.w("couldn't load badges.")
                }
            }
        } catch (exception: IOException) {
            if (Timber.treeCount > 0) {
                Timber.w(exception, "couldn't load badges.")
            }
        } catch (exception: JsonDataException) {
            if (Timber.treeCount > 0) {
                Timber.w(exception, "couldn't load badges.")
            }
        } catch (exception: UserDeactivatedException) {
            if (Timber.treeCount > 0) {
                Timber.i(exception, "user deactivated.")
            }
        }
    }

    private suspend fun RepositoryManager.initializeSendbird() {
        // Does nothing when no app id is stored locally or the stored id is empty.
        val sendbirdAppId = loadSendbirdAppIdLocal() ?: return
        if (sendbirdAppId.isEmpty()) {
            return
        }

        SendbirdHelper.initializeSendbird(applicationContext, sendbirdAppId)
    }

    private suspend fun updateSendbird(repositoryManager: RepositoryManager) {
        // A logged-out state also logs the user out of the chat SDK.
        if (!repositoryManager.checkIsLoggedInLocal()) {
            SendbirdHelper.logoutUser()
            return
        }

        // Without a stored chat user id, no login is attempted.
        val sendbirdUserId = repositoryManager.loadUserLocal()?.sendbirdUserId

        if (sendbirdUserId.isNullOrEmpty()) {
            return
        }

        // The remote token is preferred. A deactivated user stops the login. IO or JSON errors, or
        // an empty remote token, fall back to the locally stored token.
        val sendbirdSessionToken = try {
            repositoryManager.loadSendbirdSessionTokenStringRemote()
        } catch (exception: UserDeactivatedException) {
            return
        } catch (exception: IOException) {
            // on error, just continue
            null
        } catch (exception: JsonDataException) {
            null
        }
            ?.takeIf { it.isNotEmpty() } ?: repositoryManager.loadSendbirdSessionTokenLocal()

        // Reaching this point means neither a usable remote token nor a usable local token exists.
        if (sendbirdSessionToken.isNullOrEmpty()) {
            // there seems to be neither a remote nor a local one
            return
        }


        // Both values are known to be non-null and non-empty here.
        SendbirdHelper.loginUser(sendbirdUserId, sendbirdSessionToken)
    }

    private fun continueToMainActivity() {
        // finish removes the splash, so Back from MainActivity does not return to it.
        val newIntent = createNewIntent(oldIntent)
        if (Timber.treeCount > 0) {
            Timber.v("newIntent: $newIntent")
        }
        startActivity(newIntent)
        finish()
    }

    /**
     * Without an old intent, a plain MainActivity intent is built. Otherwise the copy keeps the
     * action, data, extras and flags, and only its target is replaced.
     */
    private fun createNewIntent(oldIntent: Intent?): Intent {
        if (oldIntent == null) {
            return Intent(this, MainActivity::class.java)
        }

        // If clone does not yield an Intent, the copy constructor is used instead.
        val newIntent = oldIntent.clone() as? Intent ?: Intent(oldIntent)
        newIntent.component = ComponentName(this, MainActivity::class.java)
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED is cleared from the copy. removeFlags is called on
        // API 26 and later; older versions clear the bit through the removeFlag extension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newIntent.removeFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        } else {
            newIntent.flags = newIntent.flags.removeFlag(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        return newIntent
    }

    companion object {
        /**
         * Key under which oldIntent is stored in and read from the saved state bundle.
         */
        private const val oldIntentSavedStateKey = "old_intent"
    }
}
