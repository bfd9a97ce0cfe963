/*
 * Shared helpers for the Robolectric tests. startServer resets static state and points the app at
 * a new server, and storeSession writes the preferences that a login would write.
 * mainActivityController combines both with a reset of the client config before it builds
 * MainActivity. waitFor and waitUntil poll with a wall-clock deadline, so a test can wait for
 * asynchronous results without fixed sleeps. userJson builds the server's user records, which
 * storeSession later finds by token.
 */
package ch.garrenia.zeiterfassung

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.data.Modules
import ch.garrenia.zeiterfassung.repository.RepositoryManager
import intranet.stub.IntranetStubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * This is Robolectric's application for the current test, cast to the app's class; every test gets
 * a new instance.
 */
val app: IntranetApplication get() = RuntimeEnvironment.getApplication() as IntranetApplication

/**
 * Starts the stand-in server with the given data and points the app's base URL setting at it. Each
 * test runs a new app, so static state of an earlier one is dropped: FileProvider's roots (other
 * folders) and the snackbar queue (a snackbar left showing would hold back the next ones).
 */
fun startServer(dataJson: String): IntranetStubServer {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // Nulling the SnackbarManager singleton makes the next snackbar create a new manager with an
    // empty queue.
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
    val server = IntranetStubServer(dataJson)
    // commit writes before it returns, unlike apply; the repository is then told to take up the
    // new base URL.
    preferences().edit().putString(RepositoryManager.KEY_BASE_URL, server.baseUrl).commit()
    app.repositoryManager.updateBaseUrlCustomer()
    return server
}

/** Stores what a login of the server's user with this token would have: the token and the user. */
fun storeSession(server: IntranetStubServer, token: String) {
    // first throws NoSuchElementException when no user has this token. The minus drops the
    // server-only fields, so the stored JSON keeps only the user's own fields.
    val user = server.list("users").first { it["token"] == token } - setOf("token", "badges", "sendbirdSessionToken")
    preferences().edit()
        .putString(RepositoryManager.KEY_ACCESS_TOKEN, token)
        .putString(RepositoryManager.KEY_USER, server.moshi.adapter(Any::class.java).toJson(user))
        .commit()
}

/** Every module off: the server's client config in a test turns on the ones it needs. */
val noModules = Modules(
    news = false, quality = false, timelogBasic = false, timelogQR = false, timelogWV = false, documents = false,
    phonebook = false, jobs = false, surveys = false, surveysWV = false, absence = false, damageReport = false
)

/**
 * MainActivity as the splash screen leaves it: the server's client config stored and, with a token,
 * the session of the server's user with that token.
 */
fun launchMainActivity(server: IntranetStubServer, token: String? = "token-1", intent: Intent? = null): MainActivity =
    mainActivityController(server, token, intent).get()

/** The controller of launchMainActivity's activity, for tests that pause or recreate it. */
fun mainActivityController(server: IntranetStubServer, token: String? = "token-1", intent: Intent? = null): ActivityController<MainActivity> {
    // A null token stores nothing, so the activity starts logged out.
    token?.let { storeSession(server, it) }
    // runBlocking waits for the suspending config update to finish before the activity exists, so
    // the activity starts with every module off.
    runBlocking { app.repositoryManager.updateClientConfig { noModules } }
    // setup runs create, start, postCreate, resume and visible in order.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

private fun preferences() = app.getSharedPreferences(RepositoryManager.PREFERENCES_NAME, Context.MODE_PRIVATE)

/** Runs the main looper until value gives non-null (network calls answer on other threads). */
fun <T> waitFor(timeoutMillis: Long = 10_000, value: () -> T?): T {
    // The deadline uses the wall clock, because Robolectric's looper clock does not advance on its
    // own.
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idle runs every task already queued on the main looper, including results posted there
        // from other threads.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // The value is tried once more before the deadline check, so a value that shows up right
        // at the deadline is still returned; past the deadline the check throws
        // IllegalStateException with the message timed out.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

/** The texts of the snackbars in this view's tree, oldest first. */
fun View.snackbarTexts(): List<String> = when {
    // Only the snackbar's message view has this id; a match is cast to TextView and its subtree is
    // not searched.
    id == R.id.snackbar_text -> listOf((this as TextView).text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).snackbarTexts() }
    else -> emptyList()
}

fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // false maps to null, so waitFor keeps polling, and true maps to a non-null result that ends
    // the wait.
    waitFor(timeoutMillis) { if (condition()) true else null }
}

/** A user of the stand-in server's data; fields beyond the app's User are the server's own. */
fun userJson(id: Int, token: String, active: Int = 1, extra: String = "") = """
    {"id": $id, "number": "$id", "name": "Muster", "firstName": "Max", "username": "user$id", "email": null,
     "mobilePhoneNumber": null, "phoneNumber": null, "emergencyPhoneNumber": null, "role": "employee",
     "qualiAppVisible": null, "timeAppVisible": null, "vacationBalance": null, "active": $active,
     "loginDisabled": 0, "token": "$token" $extra}
""".trimIndent()
