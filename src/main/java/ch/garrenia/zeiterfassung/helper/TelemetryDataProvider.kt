/*
 * Collects app, build, OS and device descriptions for telemetry, plus OneSignal push state. The
 * plain strings are computed once, when the object is first used. The player id and notification
 * flag are read from OneSignal on every access.
 */
package ch.garrenia.zeiterfassung.helper

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import ch.garrenia.zeiterfassung.BuildConfig
import com.onesignal.OneSignal

object TelemetryDataProvider {
	val appVersionString = "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

	val buildVariantString: String = buildBuildVariantString()

	val operatingSystemString = "Android"

	val androidVersionString: String = buildAndroidVersionString()

	val deviceString = "${Build.BRAND} ${Build.MODEL}"

	val oneSignalPlayerId: String?
		get() {
			return OneSignal.getDeviceState()?.userId
		}

	fun getOneSignalNotificationsEnabled(context: Context): Boolean {
		val nmcEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()

		return if (nmcEnabled) {
			val oneSignalState = OneSignal.getDeviceState()

			// True only if system notifications are allowed, OneSignal has a device state, that
			// state reports notifications enabled, and the device is subscribed.
			oneSignalState != null && oneSignalState.areNotificationsEnabled() && oneSignalState.isSubscribed
		} else {
			false
		}
	}

	private fun buildBuildVariantString(): String {
		val flavorPart = BuildConfig.FLAVOR
		// For example, flavor "prod" with build type "release" gives "prodRelease".
		val buildPart = BuildConfig.BUILD_TYPE.replaceFirstChar { it.uppercase() }

		return "$flavorPart$buildPart"
	}

	/**
	 * For example, release 13 on SDK 33 gives "13 (33)". A preview build adds ", Preview n" inside
	 * the parentheses.
	 */
	private fun buildAndroidVersionString() = "${Build.VERSION.RELEASE} (" +
			"${Build.VERSION.SDK_INT}" +
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.PREVIEW_SDK_INT != 0) {
				", Preview ${Build.VERSION.PREVIEW_SDK_INT}"
			} else {
				""
			} + ")"
}
