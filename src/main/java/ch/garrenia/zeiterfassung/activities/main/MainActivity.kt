/*
 * Runs the app's main screen: a drawer with a navigation host whose start destination, visible
 * menu entries and notification deep links all depend on a set of module flags. The flags are
 * worked out one way for a logged-in user and another way for a logged-out one. onCreate computes
 * the flags and the login state, posts both to the shared MainViewModel, and builds the nav graph
 * and the drawer. Observers on the view model then show or hide menu entries. login and logout
 * recompute the flags, post them and navigate to a fitting top-level screen. Badge counts are
 * fetched remotely, saved locally and shown as text views in the drawer items, and a single
 * back-press callback is switched on while the drawer is open or while back should return to the
 * news list.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.os.Build
import android.os.Bundle
import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import ch.garrenia.zeiterfassung.IntranetApplication
import ch.garrenia.zeiterfassung.MainNavGraphDirections
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.data.Badges
import ch.garrenia.zeiterfassung.data.Modules
import ch.garrenia.zeiterfassung.databinding.ActivityMainBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.toBadgeString
import ch.garrenia.zeiterfassung.helper.AppUpdateChecker
import ch.garrenia.zeiterfassung.helper.NavigationHelper
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import ch.garrenia.zeiterfassung.helper.SendbirdHelper
import ch.garrenia.zeiterfassung.helper.TelemetryDataProvider
import com.google.android.material.navigation.NavigationView
import com.onesignal.OneSignal
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.SessionHandler
import com.sendbird.android.handler.SessionTokenRequester
import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Drawer clicks reach onNavigationItemSelected because setupDrawerElement registers this activity
 * as the NavigationView's item listener after setupWithNavController has run, which replaces the
 * listener that call installs.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Built in setupDrawerElement; onSupportNavigateUp reads it, so it must be set before the
     * toolbar's up button can be used.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Holds the isLoggedIn and moduleVisibilities LiveData that drive menu visibility and back
     * handling. Values are written with postValue, so code reading .value right after a post still
     * sees the old value until the main thread handles the post.
     */
    private val sharedVm: MainViewModel by viewModels()
    /**
     * Each entry pairs an optional lifecycle with a handler. onSupportNavigateUp asks them in
     * insertion order and stops at the first that returns true. Adding the same lifecycle twice
     * keeps both entries until removeNavigateUpListeners clears them together.
     */
    private val navigateUpCallbacks = mutableListOf<Pair<Lifecycle?, () -> Boolean>>()

    /**
     * Id of the drawer item whose badge currently has the selected color. It is compared with
     * nested-graph ids, which are also the menu item ids. It is null when the current destination
     * belongs to no menu graph, and it survives recreation through onSaveInstanceState.
     */
    private var currentMenuItemId: Int? = null
    internal lateinit var binding: ActivityMainBinding
    /**
     * Kept apart from closeDrawerEnabled so that drawer events and destination changes can each
     * clear their own reason without switching off the callback the other still needs.
     */
    private var backToNewsEnabled: Boolean = false
    private var closeDrawerEnabled: Boolean = false
    /**
     * Null until initializeOnBackPressedCallback runs; setOnBackPressedCallbackEnabled tolerates
     * that through the safe call.
     */
    private var onBackPressedCallback: OnBackPressedCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The toolbar must be the support action bar before setupActionBarWithNavController in
        // setupDrawerElement, which writes titles and the up icon to supportActionBar.
        setSupportActionBar(binding.mainToolbar)

        // The treeCount check skips building the log string when no logging tree is planted; the
        // same guard is used for every log call in this class.
        if (Timber.treeCount > 0) Timber.v("started by intent: $intent")

        // Registered with this activity as owner, so the dispatcher removes it on destroy. Both
        // flags are still false here, so the callback starts disabled. Callbacks added later by
        // fragments are asked before this one.
        initializeOnBackPressedCallback()

        // Runs before any badge update so every badge view starts hidden, centered and in the
        // default color.
        initializeBadgesViews()

        // A missing application or repository counts as logged out here, which selects the public
        // module set below.
        val isLoggedIn = intranetApplication?.repositoryManager?.checkIsLoggedInLocal() ?: false
        val moduleVisibilities = if (isLoggedIn) {
            getLoggedInVisibilities()
        } else {
            getLoggedOutVisibilities()
        }
        // Posted, not set, so observers registered further down receive these values only after
        // onCreate returns to the main loop.
        sharedVm.moduleVisibilities.postValue(moduleVisibilities)
        sharedVm.isLoggedIn.postValue(isLoggedIn)

        // When saved navigation state exists, it is restored: the graph set after it shows the
        // restored back stack, not its start destination. This happens even if module visibilities
        // changed meanwhile.
        if (savedInstanceState != null && savedInstanceState.containsKey(navStateKey)) {
            navController.restoreState(savedInstanceState.getBundle(navStateKey))
        }
        // The start destination comes from the same flags just posted. After a restore, the
        // restored back stack is shown instead.
        setupNavGraph(moduleVisibilities, isLoggedIn)

        // Called after the graph exists, so the destination listener added inside fires for the
        // current destination. At that moment sharedVm.moduleVisibilities.value may still be the
        // pre-post value, which is why the observer below recomputes the back-to-news flag.
        setupDrawerElement()

        // Restores the highlighted badge after recreation. The saved id is applied after the
        // destination listener has already run once, so it overrides whatever that first run
        // stored.
        if (savedInstanceState != null && savedInstanceState.containsKey(currentMenuItemIdKey)) {
            val id = savedInstanceState.getInt(currentMenuItemIdKey)
            currentMenuItemId = id
            updateBadgeTextColor(
                binding.mainNavView.menu.findItem(id),
                ContextCompat.getColor(this, R.color.drawer_layout_selected_tint_color)
            )
        }

        // Registers the menu observers; they run once the posted LiveData values arrive.
        manageMenuItems()

        // Recomputes the back-to-news flag once the posted flags arrive, with the same rule as the
        // destination listener. For example, if news is visible and the user sits on the jobs list
        // with nothing beneath it on the stack, back becomes enabled; on the news list itself it
        // stays off.
        sharedVm.moduleVisibilities.observe(this) {
            val shouldBackToNewsEnabled = it.news && navController.currentDestination != null &&
                    navController.currentDestination?.id != R.id.main_news_news_list_fragment &&
                    navController.previousBackStackEntry?.destination == null
            setOnBackPressedCallbackEnabled(backToNewsEnabled = shouldBackToNewsEnabled)
        }

        // The local values are passed because the posted LiveData values are not applied yet.
        // onNewIntent, by contrast, reads sharedVm because by then they are. A recreated activity
        // has the notification's screen in its restored state already.
        if (savedInstanceState == null) handleIntent(intent, moduleVisibilities, isLoggedIn)

        // From API 33 (TIRAMISU) notifications need a runtime permission, so the prompt is only
        // shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            handleNotificationPermission()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop: the session handler exists only while the activity is started, so
        // Sendbird token requests are served only while the screen is visible.
        initializeSendbirdSessionHandler()
    }

    override fun onResume() {
        super.onResume()

        // The update check runs off the main thread. Its loading-screen callback goes through
        // setLoadingScreenVisibility, which moves the view change back onto the lifecycle scope's
        // main dispatcher.
        lifecycleScope.launch(Dispatchers.Default) {
            val repositoryManager = intranetApplication?.repositoryManager
            AppUpdateChecker.runAppUpdateCheck(
                this@MainActivity,
                repositoryManager,
                false,
                {},
                { isVisible -> setLoadingScreenVisibility(isVisible) },
                {}
            )
        }
        // Every resume refreshes badges from the server and resends telemetry, including the first
        // resume after onCreate.
        updateBadgesAsync()
        sendTelemetryDataAsync()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reads the already-applied LiveData values. If the flags are still null, no branch in
        // handleIntent matches and the intent is ignored.
        handleIntent(intent, sharedVm.moduleVisibilities.value, sharedVm.isLoggedIn.value ?: false)
    }

    override fun onStop() {
        super.onStop()
        // Clears the handler installed in onStart, so no token request can reach this activity's
        // coroutine scope once the activity is no longer visible.
        SendbirdHelper.delegateSessionHandler = null
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Maps a drawer item id to the global switch action for its module. An unknown id returns
        // false, which tells NavigationView not to mark the item as selected.
        val directions = when (item.itemId) {
            R.id.main_nav_graph_news -> MainNavGraphDirections.actionSwitchToNews()
            R.id.main_nav_graph_quality_report -> MainNavGraphDirections.actionSwitchToQualityReport()
            R.id.main_nav_graph_timelog_basic -> MainNavGraphDirections.actionSwitchToTimelogBasic()
            R.id.main_nav_graph_timelog_qr -> MainNavGraphDirections.actionSwitchToTimelogQR()
            R.id.main_nav_graph_timelog_wv -> MainNavGraphDirections.actionSwitchToTimelogWV()
            R.id.main_nav_graph_documents -> MainNavGraphDirections.actionSwitchToDocuments()
            R.id.main_nav_graph_document_explorer -> MainNavGraphDirections.actionSwitchToDocumentExplorer()
            R.id.main_nav_graph_phonebook -> MainNavGraphDirections.actionSwitchToPhonebook()
            R.id.main_nav_graph_jobs -> MainNavGraphDirections.actionSwitchToJobs()
            R.id.main_nav_graph_surveys -> MainNavGraphDirections.actionSwitchToSurveys()
            R.id.main_nav_graph_enrollments -> MainNavGraphDirections.actionSwitchToEnrollments()
            R.id.main_nav_graph_surveys_wv -> MainNavGraphDirections.actionSwitchToSurveysWV()
            R.id.main_nav_graph_academy_wv -> MainNavGraphDirections.actionSwitchToAcademyWV()
            R.id.main_nav_graph_absence -> MainNavGraphDirections.actionSwitchToAbsence()
            R.id.main_nav_graph_damage_report -> MainNavGraphDirections.actionSwitchToDamageReport()
            R.id.main_nav_graph_tasks -> MainNavGraphDirections.actionSwitchToTasks()
            R.id.main_nav_graph_timesheet -> MainNavGraphDirections.actionSwitchToTimesheet()
            R.id.main_nav_graph_expenses -> MainNavGraphDirections.actionSwitchToExpenses()
            R.id.main_nav_graph_emergency_numbers -> MainNavGraphDirections.actionSwitchToEmergency()
            R.id.main_nav_graph_idea_box -> MainNavGraphDirections.actionSwitchToIdeaBox()
            R.id.main_nav_graph_chat -> MainNavGraphDirections.actionSwitchToChat()
            R.id.main_nav_graph_work_report -> MainNavGraphDirections.actionSwitchToWorkReport()
            R.id.main_nav_graph_profile -> MainNavGraphDirections.actionSwitchToProfile()
            R.id.main_nav_graph_login -> MainNavGraphDirections.actionSwitchToLogin()
            else -> return false
        }
        navController.navigate(directions)
        // Closing the drawer triggers onDrawerClosed, which clears the close-drawer reason for the
        // back callback.
        binding.mainDrawerLayout.closeDrawer(binding.mainNavView)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up button first closes an open drawer. Only when no drawer is open are the
        // registered handlers asked, and after them the nav controller.
        if (closeDrawerIfNecessary()) return true
        for ((lifecycle, navigateUpFunction) in navigateUpCallbacks) {
            // A handler with a null lifecycle is always asked. Others are asked only while their
            // lifecycle is STARTED or RESUMED, so a handler whose owner is in the background is
            // skipped without being removed.
            if (lifecycle == null
                || lifecycle.currentState == Lifecycle.State.STARTED
                || lifecycle.currentState == Lifecycle.State.RESUMED
            ) {
                if (navigateUpFunction()) return true
            }
        }
        // On a top-level destination NavigationUI opens the drawer, because setupDrawerElement set
        // it as the openable layout. Otherwise it pops the stack. The fallback listener returns
        // false, so the call then falls through to super.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onCreate can restore the back stack before setting the graph again.
        outState.putBundle(navStateKey, navController.saveState())
        // Nothing is written when no menu item is highlighted, so onCreate's restore branch is
        // then skipped and the highlight starts empty.
        currentMenuItemId?.let {
            outState.putInt(currentMenuItemIdKey, it)
        }
    }

    fun setActionBarTitle(title: String) {
        // launchWhenCreated defers the change until the lifecycle reaches at least CREATED and
        // runs it on the main dispatcher, so callers on other threads can use this.
        lifecycleScope.launchWhenCreated {
            supportActionBar?.title = title
        }
    }

    /**
     * Safe to call from background coroutines such as the update check in onResume; the view
     * change is queued onto the lifecycle scope.
     */
    fun setLoadingScreenVisibility(isVisible: Boolean) {
        lifecycleScope.launchWhenCreated {
            setLoadingScreenVisibilityImmediate(isVisible)
        }
    }

    /**
     * Touches the view directly, so it must run on the main thread after binding has been
     * inflated.
     */
    fun setLoadingScreenVisibilityImmediate(isVisible: Boolean) {
        binding.mainContent.mainLoadingScreen.root.visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun setActionBarVisibility(isVisible: Boolean) {
        lifecycleScope.launchWhenCreated {
            if (isVisible) supportActionBar?.show() else supportActionBar?.hide()
        }
    }

    /**
     * With the default null lifecycle the handler stays eligible regardless of any owner's state
     * until it is removed.
     */
    fun addOnNavigateUpListener(lifecycle: Lifecycle? = null, onNavigateUp: () -> Boolean) {
        navigateUpCallbacks.add(Pair(lifecycle, onNavigateUp))
    }

    /**
     * Removes every entry whose lifecycle equals the argument. Passing null removes all handlers
     * that were added without a lifecycle.
     */
    fun removeNavigateUpListeners(lifecycle: Lifecycle?) {
        navigateUpCallbacks.removeAll { it.first == lifecycle }
    }

    /**
     * Marks the user as logged in and sends them to the first module they may see. Telemetry is
     * sent first, then the flags are recomputed and posted.
     */
    fun login() {
        sendTelemetryDataAsync()

        val moduleVisibilities = loginNoRedirect()

        // Uses the same priority order as setupNavGraph. For example, with news and quality off
        // and timelogBasic on, the user lands on timelog basic; with every module off, the profile
        // screen is the fallback.
        val directions = when {
            moduleVisibilities.news -> MainNavGraphDirections.actionSwitchToNews()
            moduleVisibilities.quality -> MainNavGraphDirections.actionSwitchToQualityReport()
            moduleVisibilities.timelogBasic -> MainNavGraphDirections.actionSwitchToTimelogBasic()
            moduleVisibilities.timelogQR -> MainNavGraphDirections.actionSwitchToTimelogQR()
            moduleVisibilities.timelogWV -> MainNavGraphDirections.actionSwitchToTimelogWV()
            moduleVisibilities.documents -> MainNavGraphDirections.actionSwitchToDocuments()
            moduleVisibilities.documentExplorer -> MainNavGraphDirections.actionSwitchToDocumentExplorer()
            moduleVisibilities.phonebook -> MainNavGraphDirections.actionSwitchToPhonebook()
            moduleVisibilities.jobs -> MainNavGraphDirections.actionSwitchToJobs()
            moduleVisibilities.surveys -> MainNavGraphDirections.actionSwitchToSurveys()
            moduleVisibilities.enrollments -> MainNavGraphDirections.actionSwitchToEnrollments()
            moduleVisibilities.surveysWV -> MainNavGraphDirections.actionSwitchToSurveysWV()
            moduleVisibilities.academyWV -> MainNavGraphDirections.actionSwitchToAcademyWV()
            moduleVisibilities.absence -> MainNavGraphDirections.actionSwitchToAbsence()
            moduleVisibilities.damageReport -> MainNavGraphDirections.actionSwitchToDamageReport()
            moduleVisibilities.tasks -> MainNavGraphDirections.actionSwitchToTasks()
            moduleVisibilities.timesheet -> MainNavGraphDirections.actionSwitchToTimesheet()
            moduleVisibilities.expenses -> MainNavGraphDirections.actionSwitchToExpenses()
            moduleVisibilities.emergencyNumbers -> MainNavGraphDirections.actionSwitchToEmergency()
            moduleVisibilities.ideaBox -> MainNavGraphDirections.actionSwitchToIdeaBox()
            moduleVisibilities.chat -> MainNavGraphDirections.actionSwitchToChat()
            moduleVisibilities.workReport -> MainNavGraphDirections.actionSwitchToWorkReport()
            else -> MainNavGraphDirections.actionSwitchToProfile()
        }
        navController.navigate(directions)
    }

    /**
     * A non-forced logout first checks the local login state and returns early when already logged
     * out. forceLogout skips that check.
     */
    fun logout(forceLogout: Boolean = false) {
        if (!forceLogout) {
            // A missing repository yields true, so the logout goes ahead rather than being
            // skipped.
            val isLoggedInLocal = intranetApplication
                ?.repositoryManager
                ?.checkIsLoggedInLocal() ?: true
            if (!isLoggedInLocal) {
                if (Timber.treeCount > 0) Timber.d("Logout not executed. Already logged out.")
                return
            }
        }
        // Computes and posts the public module set; the repository and Sendbird logout run inside
        // a lifecycle coroutine started there.
        val moduleVisibilities = logoutNoRedirect()

        // The id of the nested graph holding the current screen, used to keep the user in the same
        // module after logout when that module is still public.
        val parentId = navController.currentDestination?.parent?.id
        val directions = when {
            // The first group of branches keeps the current module when it stays visible. For
            // example, a user on the phonebook, when phonebook is public, is switched back to the
            // phonebook graph instead of the first public module.
            parentId == R.id.main_nav_graph_news && moduleVisibilities.news ->
                MainNavGraphDirections.actionSwitchToNews()
            parentId == R.id.main_nav_graph_quality_report && moduleVisibilities.quality ->
                MainNavGraphDirections.actionSwitchToQualityReport()
            parentId == R.id.main_nav_graph_timelog_basic && moduleVisibilities.timelogBasic ->
                MainNavGraphDirections.actionSwitchToTimelogBasic()
            parentId == R.id.main_nav_graph_timelog_qr && moduleVisibilities.timelogQR ->
                MainNavGraphDirections.actionSwitchToTimelogQR()
            parentId == R.id.main_nav_graph_timelog_wv && moduleVisibilities.timelogWV ->
                MainNavGraphDirections.actionSwitchToTimelogWV()
            parentId == R.id.main_nav_graph_documents && moduleVisibilities.documents ->
                MainNavGraphDirections.actionSwitchToDocuments()
            parentId == R.id.main_nav_graph_document_explorer && moduleVisibilities.documentExplorer ->
                MainNavGraphDirections.actionSwitchToDocumentExplorer()
            parentId == R.id.main_nav_graph_phonebook && moduleVisibilities.phonebook ->
                MainNavGraphDirections.actionSwitchToPhonebook()
            parentId == R.id.main_nav_graph_jobs && moduleVisibilities.jobs ->
                MainNavGraphDirections.actionSwitchToJobs()
            parentId == R.id.main_nav_graph_surveys && moduleVisibilities.surveys ->
                MainNavGraphDirections.actionSwitchToSurveys()
            parentId == R.id.main_nav_graph_enrollments && moduleVisibilities.enrollments ->
                MainNavGraphDirections.actionSwitchToEnrollments()
            parentId == R.id.main_nav_graph_surveys_wv && moduleVisibilities.surveysWV ->
                MainNavGraphDirections.actionSwitchToSurveysWV()
            parentId == R.id.main_nav_graph_academy_wv && moduleVisibilities.academyWV ->
                MainNavGraphDirections.actionSwitchToAcademyWV()
            parentId == R.id.main_nav_graph_absence && moduleVisibilities.absence ->
                MainNavGraphDirections.actionSwitchToAbsence()
            parentId == R.id.main_nav_graph_damage_report && moduleVisibilities.damageReport ->
                MainNavGraphDirections.actionSwitchToDamageReport()
            parentId == R.id.main_nav_graph_tasks && moduleVisibilities.tasks ->
                MainNavGraphDirections.actionSwitchToTasks()
            parentId == R.id.main_nav_graph_timesheet && moduleVisibilities.timesheet ->
                MainNavGraphDirections.actionSwitchToTimesheet()
            parentId == R.id.main_nav_graph_expenses && moduleVisibilities.expenses ->
                MainNavGraphDirections.actionSwitchToExpenses()
            parentId == R.id.main_nav_graph_emergency_numbers && moduleVisibilities.emergencyNumbers ->
                MainNavGraphDirections.actionSwitchToEmergency()
            parentId == R.id.main_nav_graph_idea_box && moduleVisibilities.ideaBox ->
                MainNavGraphDirections.actionSwitchToIdeaBox()
            parentId == R.id.main_nav_graph_chat && moduleVisibilities.chat ->
                MainNavGraphDirections.actionSwitchToChat()
            parentId == R.id.main_nav_graph_work_report && moduleVisibilities.workReport ->
                MainNavGraphDirections.actionSwitchToWorkReport()

            // If the current module is no longer visible, the first public module in the usual
            // priority order is chosen; with none public, the login screen.
            moduleVisibilities.news -> MainNavGraphDirections.actionSwitchToNews()
            moduleVisibilities.quality -> MainNavGraphDirections.actionSwitchToQualityReport()
            moduleVisibilities.timelogBasic -> MainNavGraphDirections.actionSwitchToTimelogBasic()
            moduleVisibilities.timelogQR -> MainNavGraphDirections.actionSwitchToTimelogQR()
            moduleVisibilities.timelogWV -> MainNavGraphDirections.actionSwitchToTimelogWV()
            moduleVisibilities.documents -> MainNavGraphDirections.actionSwitchToDocuments()
            moduleVisibilities.documentExplorer -> MainNavGraphDirections.actionSwitchToDocumentExplorer()
            moduleVisibilities.phonebook -> MainNavGraphDirections.actionSwitchToPhonebook()
            moduleVisibilities.jobs -> MainNavGraphDirections.actionSwitchToJobs()
            moduleVisibilities.surveys -> MainNavGraphDirections.actionSwitchToSurveys()
            moduleVisibilities.enrollments -> MainNavGraphDirections.actionSwitchToEnrollments()
            moduleVisibilities.surveysWV -> MainNavGraphDirections.actionSwitchToSurveysWV()
            moduleVisibilities.academyWV -> MainNavGraphDirections.actionSwitchToAcademyWV()
            moduleVisibilities.absence -> MainNavGraphDirections.actionSwitchToAbsence()
            moduleVisibilities.damageReport -> MainNavGraphDirections.actionSwitchToDamageReport()
            moduleVisibilities.tasks -> MainNavGraphDirections.actionSwitchToTasks()
            moduleVisibilities.timesheet -> MainNavGraphDirections.actionSwitchToTimesheet()
            moduleVisibilities.expenses -> MainNavGraphDirections.actionSwitchToExpenses()
            moduleVisibilities.emergencyNumbers -> MainNavGraphDirections.actionSwitchToEmergency()
            moduleVisibilities.ideaBox -> MainNavGraphDirections.actionSwitchToIdeaBox()
            moduleVisibilities.chat -> MainNavGraphDirections.actionSwitchToChat()
            moduleVisibilities.workReport -> MainNavGraphDirections.actionSwitchToWorkReport()
            else -> MainNavGraphDirections.actionSwitchToLogin()
        }
        navController.navigate(directions)
    }

    /**
     * Recomputes only the logged-in flags and posts them. It neither changes isLoggedIn nor
     * navigates, so the menu observers update the drawer while the current screen stays.
     */
    fun updateLoggedInVisibilities() {
        val moduleVisibilities = getLoggedInVisibilities()
        sharedVm.moduleVisibilities.postValue(moduleVisibilities)
    }

    /**
     * Returns the Job so callers can wait for it or cancel it. It exits quietly when there is no
     * Sendbird user id or token, or when loading fails with a network or parse error.
     */
    fun sendbirdLogin(): Job = lifecycleScope.launch {
        val sendbirdUserId = intranetApplication
            ?.repositoryManager
            ?.loadUserLocal()
            ?.sendbirdUserId
        // isNullOrEmpty also covers a missing repository or user, since each safe call can yield
        // null.
        if (sendbirdUserId.isNullOrEmpty()) return@launch
        val sendbirdSessionTokenString = try {
            intranetApplication
                ?.repositoryManager
                ?.loadSendbirdSessionTokenStringRemote()
        } catch (e: JsonDataException) {
            return@launch
        } catch (e: IOException) {
            return@launch
        } catch (e: UserDeactivatedException) {
            logout()
            return@launch
        }
        if (sendbirdSessionTokenString.isNullOrEmpty()) return@launch

        // Reached only with a non-empty user id and a non-empty token.
        SendbirdHelper.loginUser(sendbirdUserId, sendbirdSessionTokenString)
    }

    private fun initializeOnBackPressedCallback() {
        val initialEnabled = backToNewsEnabled || closeDrawerEnabled
        // The block runs only while the callback is enabled, which setOnBackPressedCallbackEnabled
        // keeps in step with the two flags.
        onBackPressedCallback = onBackPressedDispatcher.addCallback(this, initialEnabled) {
            // An open drawer takes precedence: the first back press only closes it.
            if (closeDrawerIfNecessary()) return@addCallback

            // Otherwise back tries to return to the news list; this path is reached when the
            // back-to-news flag enabled the callback.
            shouldReturnToStartDestination()
        }
    }

    /**
     * Each default is the current field value, so a caller passes only the reason it changes and
     * the other reason is kept.
     */
    private fun setOnBackPressedCallbackEnabled(
        backToNewsEnabled: Boolean = this.backToNewsEnabled,
        closeDrawerEnabled: Boolean = this.closeDrawerEnabled
    ) {
        this.backToNewsEnabled = backToNewsEnabled
        this.closeDrawerEnabled = closeDrawerEnabled
        // The callback stays enabled while either reason holds. For example, if the drawer closes
        // while back-to-news is still true, back remains handled here.
        onBackPressedCallback?.isEnabled = backToNewsEnabled || closeDrawerEnabled
    }

    /**
     * Reads the device, OS, app and push identifiers from TelemetryDataProvider and sends them on
     * the Default dispatcher. A missing repository skips the send.
     */
    private fun sendTelemetryDataAsync() = lifecycleScope.launch(Dispatchers.Default) {
        val device = TelemetryDataProvider.deviceString
        val operatingSystem = TelemetryDataProvider.operatingSystemString
        val androidVersion = TelemetryDataProvider.androidVersionString
        val appVersion = TelemetryDataProvider.appVersionString
        val playerId = TelemetryDataProvider.oneSignalPlayerId

        intranetApplication?.repositoryManager?.sendTelemetryData(
            device,
            operatingSystem,
            androidVersion,
            appVersion,
            playerId
        )
    }

    /**
     * Opens the screen a push notification points to. The branches are tried in order and the
     * first match navigates. Each needs its module visible, a "type" extra equal to the matching
     * notification type and a payload extra: "id" for most, "chat_channel_url" for chat and
     * "state" for timesheets. An intent matching none of them does nothing.
     */
    private fun handleIntent(
        intent: Intent?,
        moduleVisibilities: Modules?,
        isLoggedIn: Boolean
    ) {
        // On API 33 and above the typed getSerializableExtra is used; below, the deprecated
        // untyped call plus a safe cast yields null for a value of another type, which then fails
        // the comparison.
        if (moduleVisibilities?.news == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.NEWS)
            && intent.hasExtra("id")
        ) {
            // hasExtra is checked first; getLongExtra still yields -1 if the "id" extra holds a
            // value of another type.
            val newsId = intent.getLongExtra("id", -1)
            val openNews = MainNavGraphDirections.actionOpenNewsFromNotification(newsId)
            navController.navigate(openNews)
        } else if (moduleVisibilities?.jobs == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.JOBS)
            && intent.hasExtra("id")
        ) {
            val jobId = intent.getLongExtra("id", -1)
            val openJob = MainNavGraphDirections.actionOpenJobFromNotification(jobId)
            navController.navigate(openJob)
        } else if (moduleVisibilities?.absence == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.ABSENCE)
            && intent.hasExtra("id")
        ) {
            val absenceId = intent.getLongExtra("id", -1)
            val openAbsence = MainNavGraphDirections.actionOpenAbsenceFromNotification(absenceId)
            navController.navigate(openAbsence)
        } else if (moduleVisibilities?.tasks == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.TASKS)
            && intent.hasExtra("id")
        ) {
            val taskId = intent.getLongExtra("id", -1)
            val openTask = MainNavGraphDirections.actionOpenTaskFromNotification(taskId)
            navController.navigate(openTask)
        } else if (moduleVisibilities?.surveys == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.SURVEY)
            && intent.hasExtra("id")
        ) {
            val surveyId = intent.getLongExtra("id", -1)
            val openSurvey = MainNavGraphDirections.actionOpenSurveyFromNotification(surveyId)
            navController.navigate(openSurvey)
        } else if (moduleVisibilities?.enrollments == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.ENROLLMENT)
            && intent.hasExtra("id")
        ) {
            val enrollmentId = intent.getLongExtra("id", -1)
            val openEnrollment =
                MainNavGraphDirections.actionOpenEnrollmentFromNotification(enrollmentId)
            navController.navigate(openEnrollment)
        } else if (moduleVisibilities?.chat == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.CHAT)
            && intent.hasExtra("chat_channel_url")
        ) {
            // The chat list is opened first. The channel itself is then started as a separate
            // activity, only when the URL is non-empty.
            val channelUrl = intent.getStringExtra("chat_channel_url")
            val openChat = MainNavGraphDirections.actionSwitchToChat()
            navController.navigate(openChat)
            if (!channelUrl.isNullOrEmpty()) {
                val openChannel = SendbirdHelper.getChannelActivityIntent(this, channelUrl)
                startActivity(openChannel)
            }
        } else if (moduleVisibilities?.workReport == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.WORK_REPORT)
            && intent.hasExtra("id")
        ) {
            val workReportId = intent.getLongExtra("id", -1)
            val openWorkReport = MainNavGraphDirections.actionOpenWorkReportFromNotification(workReportId)
            navController.navigate(openWorkReport)
        } else if (moduleVisibilities?.timesheet == true
            && intent != null
            && intent.hasExtra("type")
            && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(
                    "type",
                    NotificationHelper.NotificationType::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra("type") as? NotificationHelper.NotificationType
            }
                    == NotificationHelper.NotificationType.TIMESHEET)
            && intent.hasExtra("state")
        ) {
            val state = intent.getStringExtra("state")
            val openTimesheet = MainNavGraphDirections.actionOpenTimesheetFromNotification(state)
            navController.navigate(openTimesheet)
        } else if (moduleVisibilities?.expenses == true
            && intent != null
            && intent.hasExtra("type")
            && @Suppress("DEPRECATION") intent.getSerializableExtra("type")
                    == NotificationHelper.NotificationType.EXPENSE
            && intent.hasExtra("id")
        ) {
            val expenseId = intent.getLongExtra("id", -1)
            val openExpense = MainNavGraphDirections.actionOpenExpenseFromNotification(expenseId)
            navController.navigate(openExpense)
        }
    }

    /**
     * Inflates the main graph and picks its start destination by the module priority order. With
     * no module visible, the start is the profile when logged in and the login screen otherwise.
     * For example, with only documents and chat on, the start is the documents graph.
     */
    private fun setupNavGraph(moduleVisibilities: Modules, isLoggedIn: Boolean) {
        val graph = navController.navInflater.inflate(R.navigation.main_nav_graph)

        val startDestination = when {
            moduleVisibilities.news -> R.id.main_nav_graph_news
            moduleVisibilities.quality -> R.id.main_nav_graph_quality_report
            moduleVisibilities.timelogBasic -> R.id.main_nav_graph_timelog_basic
            moduleVisibilities.timelogQR -> R.id.main_nav_graph_timelog_qr
            moduleVisibilities.timelogWV -> R.id.main_nav_graph_timelog_wv
            moduleVisibilities.documents -> R.id.main_nav_graph_documents
            moduleVisibilities.documentExplorer -> R.id.main_nav_graph_document_explorer
            moduleVisibilities.phonebook -> R.id.main_nav_graph_phonebook
            moduleVisibilities.jobs -> R.id.main_nav_graph_jobs
            moduleVisibilities.surveys -> R.id.main_nav_graph_surveys
            moduleVisibilities.enrollments -> R.id.main_nav_graph_enrollments
            moduleVisibilities.surveysWV -> R.id.main_nav_graph_surveys_wv
            moduleVisibilities.academyWV -> R.id.main_nav_graph_academy_wv
            moduleVisibilities.absence -> R.id.main_nav_graph_absence
            moduleVisibilities.damageReport -> R.id.main_nav_graph_damage_report
            moduleVisibilities.tasks -> R.id.main_nav_graph_tasks
            moduleVisibilities.timesheet -> R.id.main_nav_graph_timesheet
            moduleVisibilities.expenses -> R.id.main_nav_graph_expenses
            moduleVisibilities.emergencyNumbers -> R.id.main_nav_graph_emergency_numbers
            moduleVisibilities.ideaBox -> R.id.main_nav_graph_idea_box
            moduleVisibilities.chat -> R.id.main_nav_graph_chat
            moduleVisibilities.workReport -> R.id.main_nav_graph_work_report
            isLoggedIn -> R.id.main_nav_graph_profile
            else -> R.id.main_nav_graph_login
        }
        graph.setStartDestination(startDestination)

        // Assigning the graph navigates to the start destination, unless restoreState ran first in
        // onCreate, in which case the restored stack is shown.
        navController.graph = graph
    }

    private fun setupDrawerElement() {
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val topLevelDestinations = setOf(
            R.id.main_news_news_list_fragment,
            R.id.main_quality_report_overview_fragment,
            R.id.main_timelog_basic_overview_fragment,
            R.id.main_timelog_qr_timer_fragment,
            R.id.main_timelog_wv_start_fragment,
            R.id.main_documents_document_list_fragment,
            R.id.main_document_explorer_document_list_fragment,
            R.id.main_phonebook_entries_fragment,
            R.id.main_jobs_job_list_fragment,
            R.id.main_survey_list_fragment,
            R.id.main_enrollment_list_fragment,
            R.id.main_surveys_wv_start_fragment,
            R.id.main_academy_wv_start_fragment,
            R.id.main_absence_overview_fragment,
            R.id.main_damage_report_start_fragment,
            R.id.main_task_overview_fragment,
            R.id.main_timesheet_overview_fragment,
            R.id.main_expenses_overview_fragment,
            R.id.main_emergency_numbers_list_fragment,
            R.id.main_idea_box_form_fragment,
            R.id.main_chat_channel_list_fragment,
            R.id.main_work_report_overview_fragment,
            R.id.main_profile_profile_fragment,
            R.id.main_login_login_fragment
        )

        // On these destinations the toolbar shows the drawer icon instead of an up arrow. The
        // fallback listener returning false lets onSupportNavigateUp fall through to super when
        // the nav controller cannot go up.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setOpenableLayout(binding.mainDrawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()

        setupActionBarWithNavController(navController, appBarConfiguration)
        binding.mainNavView.setupWithNavController(navController)
        // Must come after setupWithNavController, which installs its own item listener; this call
        // replaces it so clicks use the explicit switch actions in onNavigationItemSelected.
        binding.mainNavView.setNavigationItemSelectedListener(this)
        // Tracks the drawer state for the back callback: open sets the close-drawer reason and
        // closed clears it.
        binding.mainDrawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {}
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                setOnBackPressedCallbackEnabled(closeDrawerEnabled = true)
            }

            override fun onDrawerClosed(drawerView: View) {
                setOnBackPressedCallbackEnabled(closeDrawerEnabled = false)
            }
        })

        // Keep badge color up to date
        navController.addOnDestinationChangedListener { controller, destination, _ ->
            updateBadgesTextColor(destination)

            // Back returns to news only when news is visible, the new screen is not the news list
            // and nothing lies beneath it on the stack. Right after onCreate the flags may not be
            // applied yet, which is why the moduleVisibilities observer repeats this check.
            val shouldBackToNewsEnabled = sharedVm.moduleVisibilities.value?.news == true
                    && destination.id != R.id.main_news_news_list_fragment
                    && controller.previousBackStackEntry?.destination == null
            setOnBackPressedCallbackEnabled(backToNewsEnabled = shouldBackToNewsEnabled)
        }
    }

    /**
     * Looked up on every access rather than cached. The cast throws if the nav host fragment is
     * missing from the layout.
     */
    internal val navController: NavController
        get() {
            val navHostFragment =
                supportFragmentManager.findFragmentById(R.id.main_nav_host) as NavHostFragment
            return navHostFragment.navController
        }

    /**
     * Posts the logged-in state and flags, clears stored badges so no counts from a previous
     * session are shown, and starts a fresh badge load. Returns the flags so login can choose a
     * destination without waiting for the post.
     */
    private fun loginNoRedirect(): Modules {
        val moduleVisibilities = getLoggedInVisibilities()
        sharedVm.isLoggedIn.postValue(true)
        sharedVm.moduleVisibilities.postValue(moduleVisibilities)

        intranetApplication?.repositoryManager?.clearBadgesLocal()
        updateBadgesAsync()
        return moduleVisibilities
    }

    /**
     * Starts from the stored module set, or the resource defaults when none is stored, then
     * narrows three modules by user and Sendbird data. Without a repository the defaults are
     * returned with chat turned off.
     */
    private fun getLoggedInVisibilities(): Modules {
        val repositoryManager = intranetApplication?.repositoryManager
        if (repositoryManager == null) {
            if (Timber.treeCount > 0) Timber.d("getLoggedInVisibilities: RepositoryManager not available.")
            return getDefaultModules()
                .copy(
                    chat = false
                )
        }
        val moduleVisibilities = repositoryManager.loadModulesLocal() ?: getDefaultModules()
        val user = repositoryManager.loadUserLocal()
        val sendbirdAppId = repositoryManager.loadSendbirdAppIdLocal()

        // Only an explicit false from the user hides the module. For example, quality on with
        // qualiAppVisible null, or with no stored user, stays on; with qualiAppVisible false it is
        // off.
        val quality = moduleVisibilities.quality && (user == null || user.qualiAppVisible != false)
        val timelogBasic = moduleVisibilities.timelogBasic && (user == null || user.timeAppVisible != false)
        // Chat needs the module enabled plus a non-empty Sendbird app id and a non-empty Sendbird
        // user id; a missing user fails the last check.
        val chat = moduleVisibilities.chat && !sendbirdAppId.isNullOrEmpty() && !user?.sendbirdUserId.isNullOrEmpty()

        return moduleVisibilities
            .copy(
                quality = quality,
                timelogBasic = timelogBasic,
                chat = chat
            )
    }

    private fun manageMenuItems() {
        // Hide/show menu items based on login state.
        sharedVm.isLoggedIn.observe(this) { isLoggedIn ->
            val menu = binding.mainNavView.menu
            // A null login state hides both entries; login shows only for false and profile only
            // for true.
            menu.findItem(R.id.main_nav_graph_login).isVisible = !(isLoggedIn ?: true)
            menu.findItem(R.id.main_nav_graph_profile).isVisible = isLoggedIn == true

            // Refresh the badge highlight once the menu has been laid out again
            binding.mainNavView.post {
                navController.currentDestination?.let { updateBadgesTextColor(it) }
            }
        }

        // Hide/show menu items based on module visibility.
        sharedVm.moduleVisibilities.observe(this) { moduleVisibilities ->
            val menu = binding.mainNavView.menu
            // Every entry is compared with true, so null flags hide the whole menu until real
            // values are posted.
            menu.findItem(R.id.main_nav_graph_news).isVisible = moduleVisibilities?.news == true
            menu.findItem(R.id.main_nav_graph_quality_report).isVisible =
                moduleVisibilities?.quality == true
            menu.findItem(R.id.main_nav_graph_timelog_basic).isVisible =
                moduleVisibilities?.timelogBasic == true
            menu.findItem(R.id.main_nav_graph_timelog_qr).isVisible =
                moduleVisibilities?.timelogQR == true
            menu.findItem(R.id.main_nav_graph_timelog_wv).isVisible =
                moduleVisibilities?.timelogWV == true
            menu.findItem(R.id.main_nav_graph_documents).isVisible =
                moduleVisibilities?.documents == true
            menu.findItem(R.id.main_nav_graph_document_explorer).isVisible =
                moduleVisibilities?.documentExplorer == true
            menu.findItem(R.id.main_nav_graph_phonebook).isVisible =
                moduleVisibilities?.phonebook == true
            menu.findItem(R.id.main_nav_graph_jobs).isVisible = moduleVisibilities?.jobs == true
            menu.findItem(R.id.main_nav_graph_surveys).isVisible =
                moduleVisibilities?.surveys == true
            menu.findItem(R.id.main_nav_graph_enrollments).isVisible =
                moduleVisibilities?.enrollments == true
            menu.findItem(R.id.main_nav_graph_surveys_wv).isVisible =
                moduleVisibilities?.surveysWV == true
            menu.findItem(R.id.main_nav_graph_academy_wv).isVisible =
                moduleVisibilities?.academyWV == true
            menu.findItem(R.id.main_nav_graph_absence).isVisible =
                moduleVisibilities?.absence == true
            menu.findItem(R.id.main_nav_graph_damage_report).isVisible =
                moduleVisibilities?.damageReport == true
            menu.findItem(R.id.main_nav_graph_tasks).isVisible = moduleVisibilities?.tasks == true
            menu.findItem(R.id.main_nav_graph_timesheet).isVisible =
                moduleVisibilities?.timesheet == true
            menu.findItem(R.id.main_nav_graph_expenses).isVisible =
                moduleVisibilities?.expenses == true
            menu.findItem(R.id.main_nav_graph_emergency_numbers).isVisible =
                moduleVisibilities?.emergencyNumbers == true
            menu.findItem(R.id.main_nav_graph_idea_box).isVisible =
                moduleVisibilities?.ideaBox == true
            menu.findItem(R.id.main_nav_graph_chat).isVisible =
                moduleVisibilities?.chat == true
            menu.findItem(R.id.main_nav_graph_work_report).isVisible =
                moduleVisibilities?.workReport == true

            // Refresh the badge highlight once the menu has been laid out again
            binding.mainNavView.post {
                navController.currentDestination?.let { updateBadgesTextColor(it) }
            }
        }
    }

    /**
     * Builds the module set from boolean resources; it is used when nothing is stored locally or
     * when the repository is missing.
     */
    private fun getDefaultModules(): Modules {
        if (Timber.treeCount > 0) Timber.v("defaultClientConfig required.")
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
            workReport = resources.getBoolean(R.bool.work_report_module_available)
        )
    }

    private fun logoutNoRedirect(): Modules {
        // Repository logout, Sendbird logout and badge clearing run in a lifecycle coroutine. The
        // empty strings hide every badge, because updateMenuItemBadge hides the view for empty
        // text.
        lifecycleScope.launchWhenCreated {
            intranetApplication?.repositoryManager?.logout()
            SendbirdHelper.logoutUser()
            updateMenuBadges("", "", "", "", "", "", "", "", "")
        }

        // The flags are computed and posted right after launching that coroutine and returned to
        // logout for its navigation choice.
        val moduleVisibilities = getLoggedOutVisibilities()
        sharedVm.isLoggedIn.postValue(false)
        sharedVm.moduleVisibilities.postValue(moduleVisibilities)
        return moduleVisibilities
    }

    /**
     * Each module stays visible only when it is enabled and its public-availability resource is
     * also true. For example, jobs enabled but not public is hidden; news enabled and public
     * stays. The Sendbird id checks of the logged-in set are not applied here.
     */
    private fun getLoggedOutVisibilities(): Modules {
        val moduleVisibilities = intranetApplication?.repositoryManager?.loadModulesLocal() ?: getDefaultModules()
        return moduleVisibilities
            .copy(
                news = moduleVisibilities.news && resources.getBoolean(R.bool.news_publically_available),
                quality = moduleVisibilities.quality && resources.getBoolean(R.bool.quality_report_publically_available),
                timelogBasic = moduleVisibilities.timelogBasic && resources.getBoolean(R.bool.timelog_basic_publically_available),
                timelogQR = moduleVisibilities.timelogQR && resources.getBoolean(R.bool.timelog_qr_publically_available),
                timelogWV = moduleVisibilities.timelogWV && resources.getBoolean(R.bool.timelog_wv_publically_available),
                documents = moduleVisibilities.documents && resources.getBoolean(R.bool.documents_publically_available),
                documentExplorer = moduleVisibilities.documentExplorer && resources.getBoolean(R.bool.document_explorer_publically_available),
                phonebook = moduleVisibilities.phonebook && resources.getBoolean(R.bool.phone_book_publically_available),
                jobs = moduleVisibilities.jobs && resources.getBoolean(R.bool.jobs_publically_available),
                surveys = moduleVisibilities.surveys && resources.getBoolean(R.bool.surveys_publically_available),
                enrollments = moduleVisibilities.enrollments && resources.getBoolean(R.bool.enrollments_publically_available),
                surveysWV = moduleVisibilities.surveysWV && resources.getBoolean(R.bool.surveys_wv_publically_available),
                academyWV = moduleVisibilities.academyWV && resources.getBoolean(R.bool.academy_wv_publically_available),
                absence = moduleVisibilities.absence && resources.getBoolean(R.bool.absence_publically_available),
                damageReport = moduleVisibilities.damageReport && resources.getBoolean(R.bool.damage_report_publically_available),
                tasks = moduleVisibilities.tasks && resources.getBoolean(R.bool.tasks_publically_available),
                timesheet = moduleVisibilities.timesheet && resources.getBoolean(R.bool.timesheet_publically_available),
                expenses = moduleVisibilities.expenses && resources.getBoolean(R.bool.expenses_publically_available),
                emergencyNumbers = moduleVisibilities.emergencyNumbers && resources.getBoolean(R.bool.emergency_numbers_publically_available),
                ideaBox = moduleVisibilities.ideaBox && resources.getBoolean(R.bool.idea_box_publically_available),
                chat = moduleVisibilities.chat && resources.getBoolean(R.bool.chat_publically_available),
                workReport = moduleVisibilities.workReport && resources.getBoolean(R.bool.work_report_publically_available)
            )
    }

    /**
     * Returns true only when it actually closed the drawer, so callers can treat the event as
     * consumed.
     */
    private fun closeDrawerIfNecessary(): Boolean {
        if (binding.mainDrawerLayout.isDrawerOpen(binding.mainNavView)) {
            binding.mainDrawerLayout.closeDrawer(binding.mainNavView)
            return true
        }
        return false
    }

    /**
     * Null when the application object is not an IntranetApplication. Every caller uses safe calls
     * and falls back to a default or skips the work.
     */
    internal val intranetApplication: IntranetApplication?
        get() = application as? IntranetApplication

    /** The server's news categories, for the news list; null without the application. */
    suspend fun newsCategories() = intranetApplication?.repositoryManager?.loadNewsCategoriesRemote()

    /**
     * Navigates to news when the current screen is not the news list, nothing lies beneath it on
     * the back stack and news is visible. Returns whether it navigated. For example, after
     * switching to the phonebook as the only stack entry, back lands on news instead of leaving
     * the app.
     */
    private fun shouldReturnToStartDestination(): Boolean {
        val currentDestination = navController.currentBackStackEntry?.destination
        val previousDestination = navController.previousBackStackEntry?.destination

        if ((currentDestination == null || currentDestination.id != R.id.main_news_news_list_fragment)
            && previousDestination == null
            && sharedVm.moduleVisibilities.value?.news == true
        ) {
            navController.navigate(MainNavGraphDirections.actionSwitchToNews())
            return true
        }
        return false
    }

    /**
     * Only top-level menu items are visited, and only those whose action view is a TextView get a
     * badge setup; other items are skipped.
     */
    private fun initializeBadgesViews() {
        val menu = binding.mainNavView.menu

        val defaultColor = ContextCompat.getColor(this, R.color.drawer_layout_default_tint_color)

        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            val badgeView: TextView = menuItem.actionView as? TextView ?: continue

            badgeView.apply {
                gravity = Gravity.CENTER
                setTextColor(defaultColor)
                visibility = View.GONE
            }
        }
    }

    /**
     * Fetches badge counts, saves them locally when the server returns any, then shows the stored
     * counts. Network and parse errors are only logged, so old stored counts are still shown.
     * Without a repository it goes straight to showing defaults.
     */
    fun updateBadgesAsync() = lifecycleScope.launchWhenCreated {
        val repositoryManager = intranetApplication?.repositoryManager
        if (repositoryManager == null) {
            if (Timber.treeCount > 0) Timber.d("Badges can't be updated. RepositoryManager is not available.")
            loadBadges()
            return@launchWhenCreated
        }

        // Read before the request, so the deactivation handling below depends on the login state
        // at the start of the fetch.
        val isLoggedIn = repositoryManager.checkIsLoggedInLocal()
        try {
            val loadedBadges = repositoryManager.loadBadgesRemote()
            if (loadedBadges != null) {
                repositoryManager.saveBadgesLocal(loadedBadges)
            }
        } catch (e: IOException) {
            if (Timber.treeCount > 0) Timber.w(e, "couldn't load badges.")
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) Timber.w(e, "couldn't load badges.")
        } catch (e: UserDeactivatedException) {
            // A deactivation reply logs out only a locally logged-in user and then returns without
            // showing badges; for a logged-out user it is only logged.
            if (isLoggedIn) {
                if (Timber.treeCount > 0) Timber.i(e, "user deactivated.")
                logout()
                return@launchWhenCreated
            } else {
                if (Timber.treeCount > 0) Timber.i(e, "couldn't load badges.")
            }
        }
        loadBadges()
    }

    /**
     * Reads the stored badges on the IO dispatcher and writes them to the menu on the main
     * dispatcher. A missing repository or no stored badges falls back to a default Badges(). It
     * runs in its own coroutine, so updateBadgesAsync does not wait for it.
     */
    private fun loadBadges() = lifecycleScope.launchWhenCreated {
        val badges = withContext(Dispatchers.IO) {
            intranetApplication?.repositoryManager?.loadBadgesLocal()
        } ?: Badges()

        updateMenuBadges(
            newsBadgeText = badges.news.toBadgeString(),
            jobsBadgeText = badges.jobs.toBadgeString(),
            tasksBadgeText = badges.tasks.toBadgeString(),
            surveysBadgeText = badges.surveys.toBadgeString(),
            enrollmentsBadgeText = badges.enrollments.toBadgeString(),
            chatBadgeText = badges.chat.toBadgeString(),
            workReportsText = badges.workReports.toBadgeString(),
            timesheetsBadgeText = badges.timesheet.toBadgeString(),
            expensesBadgeText = badges.expense.toBadgeString()
        )
    }

    /**
     * A null argument leaves that item's badge untouched, an empty string hides it, and any other
     * text shows it. The text comes from toBadgeString in loadBadges.
     */
    private fun updateMenuBadges(
        newsBadgeText: String? = null,
        jobsBadgeText: String? = null,
        tasksBadgeText: String? = null,
        surveysBadgeText: String? = null,
        enrollmentsBadgeText: String? = null,
        chatBadgeText: String? = null,
        workReportsText: String? = null,
        timesheetsBadgeText: String? = null,
        expensesBadgeText: String? = null
    ) {
        val menu = binding.mainNavView.menu

        newsBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_news)
            updateMenuItemBadge(menuItem, text)
        }

        jobsBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_jobs)
            updateMenuItemBadge(menuItem, text)
        }

        tasksBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_tasks)
            updateMenuItemBadge(menuItem, text)
        }

        surveysBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_surveys)
            updateMenuItemBadge(menuItem, text)
        }

        enrollmentsBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_enrollments)
            updateMenuItemBadge(menuItem, text)
        }
        
        chatBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_chat)
            updateMenuItemBadge(menuItem, text)
        }

        workReportsText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_work_report)
            updateMenuItemBadge(menuItem, text)
        }

        timesheetsBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_timesheet)
            updateMenuItemBadge(menuItem, text)
        }

        expensesBadgeText?.let { text ->
            val menuItem = menu.findItem(R.id.main_nav_graph_expenses)
            updateMenuItemBadge(menuItem, text)
        }
    }

    /**
     * Items without a TextView action view are ignored. Visibility follows the text: empty hides
     * the badge and anything else shows it.
     */
    private fun updateMenuItemBadge(menuItem: MenuItem, text: String) {
        val badgeView = menuItem.actionView as? TextView

        badgeView?.apply {
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
            this.text = text
        }
    }

    /**
     * Moves the selected badge color to the menu item for the module that contains the new
     * destination. For example, going from a jobs screen to the news list resets the jobs badge to
     * the default color, colors the news badge, and stores the news id.
     */
    private fun updateBadgesTextColor(currentDestination: NavDestination) {
        val menu = binding.mainNavView.menu

        val currentTopLevelMenuId = currentMenuItemId
        // Resolves the destination to the nested graph that matches a menu item, or null when none
        // does.
        val navDestination = NavigationHelper.getMenuParentGraph(currentDestination, menu)

        // When the module is unchanged nothing is recolored, so moving within one module keeps its
        // highlight.
        if (navDestination?.id == currentTopLevelMenuId) return

        if (currentTopLevelMenuId != null) {
            val oldMenuItem = menu.findItem(currentTopLevelMenuId)
            updateBadgeTextColor(
                oldMenuItem,
                ContextCompat.getColor(this, R.color.drawer_layout_default_tint_color)
            )
        }

        if (navDestination != null) {
            val menuItem = menu.findItem(navDestination.id)
            updateBadgeTextColor(
                menuItem,
                ContextCompat.getColor(this, R.color.drawer_layout_selected_tint_color)
            )
        }

        // Stored even when null, so the next change to a menu module has no old item to reset.
        currentMenuItemId = navDestination?.id
    }

    private fun updateBadgeTextColor(menuItem: MenuItem, color: Int) {
        (menuItem.actionView as? TextView)?.setTextColor(color)
    }

    /**
     * Installs a Sendbird session handler bound to this activity. When Sendbird asks for a token,
     * one is loaded from the server in the lifecycle scope; any load failure or empty token
     * reports failure. A closed session logs the user out.
     */
    private fun initializeSendbirdSessionHandler() {
        SendbirdHelper.delegateSessionHandler = object : SessionHandler() {
            override fun onSessionTokenRequired(sessionTokenRequester: SessionTokenRequester) {
                lifecycleScope.launch {
                    val sessionToken = try {
                        intranetApplication
                            ?.repositoryManager
                            ?.loadSendbirdSessionTokenStringRemote()
                    } catch (e: JsonDataException) {
                        // Parse, network and deactivation failures all become null, which is then
                        // reported to Sendbird through onFail.
                        null
                    } catch (e: IOException) {
                        null
                    } catch (e: UserDeactivatedException) {
                        null
                    }
                    if (sessionToken.isNullOrEmpty()) {
                        sessionTokenRequester.onFail()
                    } else {
                        sessionTokenRequester.onSuccess(sessionToken)
                    }
                }
            }

            override fun onSessionClosed() {
                // Goes through the regular logout, so a user already logged out locally triggers
                // no second logout.
                logout()
            }

            override fun onSessionRefreshed() {
                if (Timber.treeCount > 0) Timber.d("sessionRefreshed")
            }

            override fun onSessionError(sendbirdException: SendbirdException) {
                if (Timber.treeCount > 0) Timber.d(sendbirdException, "sessionError")
            }
        }
    }

    private fun handleNotificationPermission() {
        // Only called on API 33 and above from onCreate; the permission prompt itself is shown by
        // OneSignal.
        OneSignal.promptForPushNotifications()
    }

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores the nav controller state that onCreate
         * restores.
         */
        private const val navStateKey = "nav_state"
        /**
         * Bundle key for currentMenuItemId, written only when a menu item is highlighted.
         */
        private const val currentMenuItemIdKey = "currentMenuItemId_key"
    }
}
