/*
 * Gathers diagnostic support data about the app, device, user, locale, push setup, optional chat
 * module and location, shows it in a list and submits it to the server when the send button is
 * tapped, then navigates back to the profile. Loading starts in onCreate on a background coroutine
 * and fills completeList, which sendData later reads. visibleList is the adapter's own backing
 * list and is only refilled on the main thread. The dataLoadingFinished flag links the two phases:
 * onResume and the send-failure path enable the button from it.
 */
package ch.garrenia.zeiterfassung.activities.main.profile.support

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.MainViewModel
import ch.garrenia.zeiterfassung.data.User
import ch.garrenia.zeiterfassung.databinding.FragmentProfileSupportInfoBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.resourcesLocalesCompat
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import ch.garrenia.zeiterfassung.helper.TelemetryDataProvider
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.sendbird.android.SendbirdChat
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import timber.log.Timber

class SupportInfoFragment : MainActivityFragment() {

    private val sharedVM: MainViewModel by activityViewModels()
    /**
     * Every collected entry, hidden or not. It is written by the loadData coroutine on
     * Dispatchers.Default and read by sendData.
     */
    private val completeList = mutableListOf<SupportInfoElement>()
    /**
     * The adapter keeps this exact list instance, so it is always cleared and refilled in place
     * rather than reassigned.
     */
    private val visibleList = mutableListOf<SupportInfoElement>()
    /**
     * Becomes true once all entries, including the location lookups, are collected. Before that, a
     * failed send or a resume leaves the button disabled.
     */
    private var dataLoadingFinished = false

    /**
     * Nulled in onDestroyView. Coroutines that outlive the view therefore reach it only through
     * safe calls.
     */
    internal var binding: FragmentProfileSupportInfoBinding? = null
    internal var adapter: SupportInfoAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity?.setLoadingScreenVisibility(true)
        // Launched before any view exists. If loading finishes before setupRecyclerView runs,
        // adapter is still null and the notify is skipped, but the adapter created later wraps the
        // already filled visibleList.
        loadData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentProfileSupportInfoBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.run {
            setupRecyclerView(profileSupportInfoRecyclerView)
            setupSendButton(profileSupportInfoSendButton)
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers the case where loading finished while binding was null, so the button could not
        // be enabled from loadData.
        binding?.profileSupportInfoSendButton?.isEnabled = dataLoadingFinished
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }


    /**
     * Datenerfassung
     */

    private fun loadData() = lifecycleScope.launch(Dispatchers.Default) {
        // Runs on Dispatchers.Default, so completeList is filled off the main thread. visibleList,
        // which the adapter shows, is filled on Main.
        completeList.clear()
        // Fixed entries in display order. The chat and location entries are appended after these.
        completeList += mutableListOf(
            SupportInfoElement("app_version", R.string.app_info_app_version_label, buildAppVersionString(), true),
            SupportInfoElement("os_version", R.string.app_info_os_version_label, buildAndroidVersionString(), true),
            SupportInfoElement("build_variant", R.string.app_info_build_variant, buildBuildVariantString(), true),
            SupportInfoElement("user_id", R.string.app_info_user_id, buildUserIdString(), true),
            SupportInfoElement("app_update_check_enabled", R.string.app_info_update_check_enabled, buildUpdateCheckEnabledString(), true),
            SupportInfoElement("language", R.string.app_info_language, buildLanguageString(), true),
            SupportInfoElement("timezone", R.string.app_info_timezone, buildTimezoneString(), true),
            SupportInfoElement("onesignal_player_id", R.string.app_info_onesignal_player_id_label, buildOneSignalString(), true),
            SupportInfoElement("notifications_enabled", R.string.app_info_notifications_enabled_label, buildNotificationsEnabledString(), true),
            SupportInfoElement("base_url", R.string.app_info_base_url_label, buildBaseUrlString(), true),
        )

        // Adds entries only when the chat module is visible.
        loadSendbirdData(completeList)

        // Suspends until both location requests complete, so the loading screen can stay up while
        // waiting for a position fix.
        loadGPSData(completeList)

        // Set before switching to Main, so onResume sees it even if the view is recreated
        // meanwhile.
        dataLoadingFinished = true

        withContext(Dispatchers.Main) {
            // Only entries with showToUser are displayed, but completeList, including hidden
            // entries, is what gets sent. Every entry built here passes true. The adapter's list
            // is refilled here on Main, right before the adapter is notified.
            visibleList.clear()
            completeList.forEach { if (it.showToUser) visibleList += it }
            // The whole list was replaced, so a full data-set change is signalled.
            adapter?.notifyDataSetChanged()

            mainActivity?.setLoadingScreenVisibility(false)


            // hideProgress puts back the button label that showProgress replaced with a spinner.
            binding?.profileSupportInfoSendButton?.run {
                isEnabled = true
                hideProgress(R.string.profile_support_info_send_button)
            }
        }
    }

    private fun buildAppVersionString(): String = TelemetryDataProvider.appVersionString

    private fun buildAndroidVersionString(): String = "" +
            "${TelemetryDataProvider.operatingSystemString} " +
            "${TelemetryDataProvider.androidVersionString}, " +
            TelemetryDataProvider.deviceString

    private fun buildBuildVariantString(): String = TelemetryDataProvider.buildVariantString

    /**
     * If no user is stored locally, user?.id.toString() yields the text "null" instead of
     * throwing.
     */
    private fun buildUserIdString(): String {
        val user: User? = intranetApplication?.repositoryManager?.loadUserLocal()
        return user?.id.toString()
    }

    @SuppressLint("RestrictedApi")
    @Suppress("DEPRECATION")
    private fun buildLanguageString(): String {
        val jvmLocale: Locale = Locale.getDefault()
        val resourceLocales: LocaleListCompat = resourcesLocalesCompat

        val jvmLocaleString: String = jvmLocale.toString()
        val resourceLocalesString: String = with(StringBuilder()) {
            for (i in 0 until resourceLocales.size()) {
                if (i > 0) append(",")
                append(resourceLocales[i].toString())
            }
            toString()
        }

        return "jvm: $jvmLocaleString, resources: $resourceLocalesString"
    }

    private fun buildTimezoneString(): String = ZoneId.systemDefault().toString()

    /**
     * Always reports the constant "true".
     */
    private fun buildUpdateCheckEnabledString(): String = "true"

    /**
     * An unknown player id is sent as an empty string.
     */
    private fun buildOneSignalString(): String =
            TelemetryDataProvider.oneSignalPlayerId ?: ""

    private fun buildNotificationsEnabledString(): String =
            TelemetryDataProvider.getOneSignalNotificationsEnabled(requireContext()).toString()

    /**
     * A missing application or repository manager produces the text "null".
     */
    private fun buildBaseUrlString(): String =
            intranetApplication?.repositoryManager?.baseUrl.toString()

    private fun loadSendbirdData(targetList: MutableList<SupportInfoElement>) {
        // Reads the current value once without observing. A value that has not been loaded yet
        // (null) is treated like chat being off.
        val currentModuleVisibilities = sharedVM.moduleVisibilities.value

        if (currentModuleVisibilities?.chat != true) return

        // The SDK call is wrapped so that an exception becomes the entry's text instead of
        // aborting the whole loadData coroutine.
        val sendbirdAppIdString = getValueSafely { SendbirdChat.getApplicationId().toString() }
        targetList += SupportInfoElement("sendbird_app_id",
                R.string.app_info_sendbird_app_id_label,
                sendbirdAppIdString,
                true)

        // Without a current chat user this records "null".
        val sendbirdUserIdString = getValueSafely { SendbirdChat.getCurrentUser()?.userId.toString() }
        targetList += SupportInfoElement("sendbird_user_id",
                R.string.app_info_sendbird_user_id_label,
                sendbirdUserIdString,
                true)

        // Reports whether the notification channel for chat pushes is enabled on the device.
        val pushEnabled = NotificationHelper.notificationChannelEnabled(requireContext(), "chat_group", "chat_channel")
        targetList += SupportInfoElement("sendbird_push_enabled",
                R.string.app_info_sendbird_push_enabled_label,
                pushEnabled.toString(),
                true)
    }

    /**
     * Returns the lambda's value, or on any Exception a text such as "IllegalStateException:
     * message". Errors are not caught.
     */
    private inline fun getValueSafely(getValueUnsafely: () -> String): String {
        return try {
            getValueUnsafely()
        } catch (e: Exception) {
            "${e::class.simpleName}: ${e.message}"
        }
    }

    private suspend fun loadGPSData(targetList: MutableList<SupportInfoElement>) {
        // Fine and coarse permission are checked separately, so the entry can show which one was
        // granted.
        val fineLocationGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseLocationGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // With neither permission granted, only a single "false" entry is added and no location
        // entries appear at all.
        if (!fineLocationGranted && !coarseLocationGranted) {
            targetList += SupportInfoElement("location_permission_granted",
                    R.string.app_info_location_permission_granted,
                    "false",
                    true)
            return
        }

        targetList += SupportInfoElement("location_permission_granted",
                R.string.app_info_location_permission_granted,
                "fine: $fineLocationGranted, coarse: $coarseLocationGranted",
                true)

        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext())
        val currentLocationCancellationTokenSource = CancellationTokenSource()

        // Both requests start before either is awaited, so the two lookups run at the same time
        // even though the results are awaited one after the other.
        val lastLocationTask = fusedLocationProviderClient.getLastLocation(
                LastLocationRequest.Builder().build())

        // High accuracy may take longer than the cached last location, and loading waits for it.
        val currentLocationTask = fusedLocationProviderClient.getCurrentLocation(
                CurrentLocationRequest.Builder().setPriority(Priority.PRIORITY_HIGH_ACCURACY).build(),
                currentLocationCancellationTokenSource.token)

        // waitForLocationTask turns every outcome into text and never throws, so loadData always
        // continues.
        val lastLocationTaskFormattedValue = lastLocationTask.waitForLocationTask()
        val currentLocationTaskFormattedValue = currentLocationTask.waitForLocationTask()

        targetList += SupportInfoElement("last_location",
                R.string.app_info_last_location,
                lastLocationTaskFormattedValue,
                true)

        targetList += SupportInfoElement("current_location",
                R.string.app_info_current_location,
                currentLocationTaskFormattedValue,
                true)
    }

    private suspend fun Task<Location?>.waitForLocationTask(): String = suspendCancellableCoroutine { cont ->
        addOnCanceledListener(object : OnCanceledListener {
            override fun onCanceled() {
                cont.resume("canceled")
                cont.cancel()
            }
        })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(failure: Exception) {
                        cont.resume("failure: ${failure.javaClass.simpleName}: ${failure.message}")
                        cont.cancel()
                    }
                })
                .addOnSuccessListener(object : OnSuccessListener<Location?> {
                    override fun onSuccess(result: Location?) {
                        val formattedString = if (result != null) {
                            "(${result.latitude}, ${result.longitude})@${result.accuracy}"
                        } else {
                            "null"
                        }

                        cont.resume(formattedString)
                        cont.cancel()
                    }
                })
    }


    /**
     * Ansicht
     */

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter receives visibleList by reference, which is why loadData can fill it before
        // or after this call.
        adapter = SupportInfoAdapter(visibleList).also { recyclerView.adapter = it }
    }

    private fun setupSendButton(button: Button) {
        // Binds the progress-button animations to the view lifecycle so they are released with the
        // view.
        viewLifecycleOwner.bindProgressButton(button)

        button.setOnClickListener { view ->
            if (!view.isEnabled) return@setOnClickListener

            // Stays disabled until onSendFailed re-enables it or navigation leaves the screen.
            view.isEnabled = false

            if (view is Button) {
                view.showProgress {
                    progressColorRes = R.color.primary_button_font_color
                    buttonTextRes = R.string.profile_support_info_send_button
                }
            }

            sendData()
        }
    }

    private fun sendData() = lifecycleScope.launch(Dispatchers.Default) {
        // Submits every collected entry, not just the visible ones. If two entries map to the same
        // key, the later one wins.
        val dataMap = completeList.associate { it.submittablePair }

        // Only builds the JSON-like log text when a logging tree is planted. Values are printed
        // unquoted.
        if (Timber.treeCount > 0) {
            Timber.d(dataMap.entries.joinToString(prefix = "{", postfix = "}") {
                val (key, value) = it
                "\"$key\": $value"
            })
        }

        // Starts as true, but the try block either overwrites it or returns.
        var dataSent = true

        try {
            // A missing application or repository manager counts as a failed send.
            dataSent = intranetApplication?.repositoryManager?.sendSupportInfo(dataMap) ?: false
        } catch (e: IOException) {
            onSendFailed(e)
            return@launch
        } catch (e: JsonDataException) {
            onSendFailed(e)
            return@launch
        } catch (e: UserDeactivatedException) {
            // A deactivated user is logged out. No snackbar is shown and the button is not
            // restored, since the screen is left.
            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")

            withContext(Dispatchers.Main) { mainActivity?.logout() }
            return@launch
        }

        // The server call returned without an exception but reported failure.
        if (!dataSent) {
            onSendFailed()
            return@launch
        }

        withContext(Dispatchers.Main) {
            // Navigation must run on the main thread.
            onDataSent()
        }
    }

    private suspend fun onSendFailed(exception: Exception? = null) {
        // exception is null when the failure came from a false result rather than a thrown error.
        if (Timber.treeCount > 0) Timber.w(exception, "support info couldn't be sent.")

        withContext(Dispatchers.Main) {
            binding?.apply {
                Snackbar.make(root, R.string.profile_support_info_error_send, Snackbar.LENGTH_LONG).show()

                profileSupportInfoSendButton.run {
                    // Re-enables the button only if loading already completed. Otherwise it stays
                    // disabled until loadData or onResume enables it.
                    isEnabled = dataLoadingFinished
                    hideProgress(R.string.profile_support_info_send_button)
                }
            }
        }
    }

    /**
     * Leaves this screen via the navigation action that returns to the profile.
     */
    internal fun onDataSent() {
        val nextAction = SupportInfoFragmentDirections.actionReturnToProfile()
        findNavController().navigate(nextAction)
    }

}
