/*
 * Moshi shapes of small server answers and of the telemetry request. Defaults on nullable fields
 * let the reflective adapter accept JSON that leaves them out.
 */
package ch.garrenia.zeiterfassung.repository.remote.data

/** The server's client config: module flags by Modules property name, and the chat app id. */
data class RemoteClientConfig(val modules: Map<String, Boolean>? = null, val sendbirdAppId: String? = null)

/** Builds older than minimumVersionCode have to be updated. */
data class RemoteAppVersion(val minimumVersionCode: Int)

/**
 * A null token is still stored, which clears the previous one.
 */
data class RemoteSessionToken(val token: String?)

data class RemoteTelemetry(
    val device: String,
    val operatingSystem: String,
    val androidVersion: String,
    val appVersion: String,
    val playerId: String?
)
