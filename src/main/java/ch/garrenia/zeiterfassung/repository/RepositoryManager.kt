/*
 * Wraps the intranet server's REST API and a private SharedPreferences file behind one object.
 * Every remote call goes through a Retrofit service built on the stored base URL. It uses an
 * OkHttp client that reads the stored access token for each request, and its Response passes
 * through bodyOrThrow, which turns non-2xx answers into exceptions. Local state (token, user,
 * modules, chat ids, badges) lives under the companion's keys, and clearSessionLocal drops what
 * belongs to a user. After the server settings change, updateBaseUrlCustomer must run so that
 * later calls reach the new server.
 */
package ch.garrenia.zeiterfassung.repository

import android.content.Context
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.data.Badges
import ch.garrenia.zeiterfassung.data.DocumentCategory
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement
import ch.garrenia.zeiterfassung.data.FileContainer
import ch.garrenia.zeiterfassung.data.Modules
import ch.garrenia.zeiterfassung.data.News
import ch.garrenia.zeiterfassung.data.NewsCategory
import ch.garrenia.zeiterfassung.data.NewsDetail
import ch.garrenia.zeiterfassung.data.PhonebookEntry
import ch.garrenia.zeiterfassung.data.TaskAssignee
import ch.garrenia.zeiterfassung.data.TaskCategory
import ch.garrenia.zeiterfassung.data.TaskCustomer
import ch.garrenia.zeiterfassung.data.User
import ch.garrenia.zeiterfassung.data.expenses.Expense
import ch.garrenia.zeiterfassung.data.expenses.ExpenseCurrency
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType
import ch.garrenia.zeiterfassung.data.timelogBasic.CreateEntry
import ch.garrenia.zeiterfassung.data.timelogBasic.Timelog
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.repository.remote.IntranetService
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteAppVersion
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteTelemetry
import ch.garrenia.zeiterfassung.repository.remote.data.TimeJsonAdapters
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber

/**
 * The app's data: the intranet server's API (the ...Remote calls, which throw IOException,
 * JsonDataException or UserDeactivatedException) and what is kept on the device (...Local):
 * settings, the session of the logged-in user, client config and badges.
 */
class RepositoryManager(private val context: Context) {
    /**
     * All local state lives in this one file. This class never writes the access token or the base
     * URL keys: it reads them, and it removes the token when the session ends.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Moshi asks adapters in the order they were added, so TimeJsonAdapters and the null-safe RFC
     * 3339 Date adapter win for their types. The reflective KotlinJsonAdapterFactory, added last,
     * handles the remaining Kotlin classes.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(TimeJsonAdapters)
        .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Built once and shared by every service created later, so switching servers keeps the same
     * interceptor and connection pool.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val accessToken = loadValidAccessToken()
            // The token is read again for every request, so a login or logout takes effect without
            // rebuilding the client. With no token stored, the request goes out without an
            // Authorization header.
            val request = if (accessToken == null) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $accessToken").build()
            }
            chain.proceed(request)
        }
        .build()

    /**
     * The stored base_url wins over the default string resource; the value changes only at
     * construction and in updateBaseUrlCustomer.
     */
    var baseUrl: HttpUrl = readBaseUrl()
        private set

    /** The customer whose server the app talks to (settings key base_url_customer). */
    var baseUrlCustomer: String = readBaseUrlCustomer()
        private set

    /**
     * Retrofit binds the base URL when it builds the service, so the service is rebuilt whenever
     * baseUrl changes. Kotlin initialises properties in declaration order, so this must stay below
     * moshi, httpClient and baseUrl, which createService reads.
     */
    private var service: IntranetService = createService()

    /** Reads the server settings again; later calls go to the server they name. */
    fun updateBaseUrlCustomer() {
        baseUrlCustomer = readBaseUrlCustomer()
        // baseUrl must be reread before createService runs, because createService takes the
        // current field; otherwise the new service would still use the old server.
        baseUrl = readBaseUrl()
        service = createService()
    }

    /**
     * Stores the server's module flags over the defaults, and its chat app id. When the server
     * can't be asked, the stored config stays.
     */
    suspend fun updateClientConfig(createDefaultModules: () -> Modules) {
        // HTTP errors are caught here too, because HttpStatusException extends IOException. An
        // empty body also returns early through the elvis, so the stored config stays unchanged.
        // Any other exception reaches the caller.
        val clientConfig = try {
            service.getClientConfig().bodyOrThrow()
        } catch (e: IOException) {
            Timber.w(e, "couldn't load client config.")
            null
        } catch (e: JsonDataException) {
            Timber.w(e, "couldn't load client config.")
            null
        } ?: return
        val modulesAdapter = moshi.adapter(Modules::class.java)
        @Suppress("UNCHECKED_CAST")
        val defaults = modulesAdapter.toJsonValue(createDefaultModules()) as Map<String, Any?>
        // When reading, the reflective adapter skips any key that is not a Modules property.
        val modules = modulesAdapter.fromJsonValue(defaults + clientConfig.modules.orEmpty())
        // apply writes asynchronously. putString with a null app id removes the stored key.
        preferences.edit()
            .putString(KEY_MODULES, modulesAdapter.toJson(modules))
            .putString(KEY_SENDBIRD_APP_ID, clientConfig.sendbirdAppId)
            .apply()
    }

    /**
     * Refreshes the stored user. A token the server no longer accepts, or a deactivated user, ends
     * the session; without a connection the local state stays.
     */
    suspend fun updateLoggedInState() {
        // With no token there is no session to refresh.
        if (!checkIsLoggedInLocal()) return
        try {
            // An empty body leaves the stored user as it is.
            val user = service.getUser().bodyOrThrow() ?: return
            preferences.edit().putString(KEY_USER, moshi.adapter(User::class.java).toJson(user)).apply()
        } catch (e: UserDeactivatedException) {
            // bodyOrThrow raises this for a 403 carrying the deactivation text, and only the local
            // session is dropped.
            clearSessionLocal()
        } catch (e: HttpStatusException) {
            // Only 401 ends the session; other HTTP errors, like connection failures, keep the
            // local state.
            if (e.code == 401) clearSessionLocal()
        } catch (e: IOException) {
            Timber.w(e, "couldn't update login state.")
        } catch (e: JsonDataException) {
            Timber.w(e, "couldn't update login state.")
        }
    }

    /**
     * This checks only that a token is stored, not that the server still accepts it.
     * updateLoggedInState is what drops a token the server rejects.
     */
    fun checkIsLoggedInLocal(): Boolean = loadValidAccessToken() != null

    /**
     * Null when no user is stored.
     */
    fun loadUserLocal(): User? = preferences.getString(KEY_USER, null)?.let { moshi.adapter(User::class.java).fromJson(it) }

    fun loadModulesLocal(): Modules? = preferences.getString(KEY_MODULES, null)?.let { moshi.adapter(Modules::class.java).fromJson(it) }

    fun loadSendbirdAppIdLocal(): String? = preferences.getString(KEY_SENDBIRD_APP_ID, null)

    fun loadSendbirdSessionTokenLocal(): String? = preferences.getString(KEY_SENDBIRD_SESSION_TOKEN, null)

    /** The chat session token of the logged-in user (also stored), or null when logged out. */
    suspend fun loadSendbirdSessionTokenStringRemote(): String? {
        if (!checkIsLoggedInLocal()) return null
        val token = service.getSendbirdSessionToken().bodyOrThrow()?.token
        // The token is stored even when it is null, which removes the previous one.
        preferences.edit().putString(KEY_SENDBIRD_SESSION_TOKEN, token).apply()
        return token
    }

    /** The user's badges, or null when logged out. */
    suspend fun loadBadgesRemote(): Badges? {
        if (!checkIsLoggedInLocal()) return null
        return service.getBadges().bodyOrThrow()
    }

    fun saveBadgesLocal(badges: Badges) {
        preferences.edit().putString(KEY_BADGES, moshi.adapter(Badges::class.java).toJson(badges)).apply()
    }

    fun loadBadgesLocal(): Badges? = preferences.getString(KEY_BADGES, null)?.let { moshi.adapter(Badges::class.java).fromJson(it) }

    fun clearBadgesLocal() {
        preferences.edit().remove(KEY_BADGES).apply()
    }

    /** Downloads the document at url (absolute or relative to the base URL) into file and returns it. */
    suspend fun loadDocumentRemote(url: String, mimeType: String, file: File): File? {
        // A failed status throws through bodyOrThrow. An empty body returns null and leaves file
        // untouched.
        val body = service.download(url, mimeType).bodyOrThrow() ?: return null
        // The streamed response is copied straight into file, overwriting its content; use closes
        // both streams even when the copy fails.
        body.use { input -> file.outputStream().use { input.byteStream().copyTo(it) } }
        return file
    }

    suspend fun loadPhonebookEntriesRemote(): List<PhonebookEntry>? = service.getPhonebookEntries().bodyOrThrow()

    /** The HTML body of the job with this id. */
    suspend fun loadJobDetailsRemote(id: Long): String? = service.getJobDetails(id).bodyOrThrow()?.content

    /** Sends a new time entry of the user: "true" when stored, else the server's message. */
    suspend fun sendTimeEntry(entry: CreateEntry): String? = service.sendTimeEntry(entry).bodyOrThrow()

    suspend fun loadTimeEntriesRemote(): List<Timelog>? = service.getTimeEntries().bodyOrThrow()

    /** Whether the server removed the user's time entry with this id. */
    suspend fun removeTimeEntryRemote(id: Long): Boolean? = service.deleteTimeEntry(id).bodyOrThrow()

    suspend fun loadNewsCategoriesRemote(): List<NewsCategory>? = service.getNewsCategories().bodyOrThrow()

    /** The news of the given categories (all news when none is given), with the user's read marks. */
    suspend fun loadNewsRemote(categories: List<NewsCategory>): List<News>? =
        service.getNews(categories.takeIf { it.isNotEmpty() }?.joinToString(",") { it.id.toString() }).bodyOrThrow()

    /** The news' HTML body and documents; the server marks the news read for the user. */
    suspend fun loadNewsContentRemote(newsId: Long): NewsDetail? = service.getNewsContent(newsId).bodyOrThrow()

    /** The document categories with their documents. */
    suspend fun loadDocumentsRemote(): List<DocumentCategory>? = service.getDocuments().bodyOrThrow()

    /** The subdirectories and files of the explorer directory at directoryPath (the root when null). */
    suspend fun loadDocumentExplorerDocumentsRemote(directoryPath: String?): List<DocumentExplorerElement>? =
        service.getDocumentExplorerDirectory(directoryPath).bodyOrThrow()?.let { it.directories + it.files }

    /** An explorer file is downloaded like any other document. */
    suspend fun loadDocumentExplorerFileRemote(url: String, mimeType: String, file: File): File? =
        loadDocumentRemote(url, mimeType, file)

    suspend fun loadAppVersionRemote(): RemoteAppVersion? = service.getAppVersion().bodyOrThrow()

    /** Returns whether the server took the data; failures are only logged. */
    suspend fun sendTelemetryData(
        device: String,
        operatingSystem: String,
        androidVersion: String,
        appVersion: String,
        playerId: String?
    ): Boolean = try {
        // The body is ignored; only a successful status counts.
        service.sendTelemetry(RemoteTelemetry(device, operatingSystem, androidVersion, appVersion, playerId)).bodyOrThrow()
        true
    } catch (e: Exception) {
        Timber.w(e, "couldn't send telemetry data.")
        false
    }

    /** Sends a new task with its images as multipart form data; returns whether the server took it. */
    suspend fun sendNewTask(
        title: String,
        description: String,
        dueDate: Calendar?,
        category: TaskCategory,
        customer: TaskCustomer,
        assignee: TaskAssignee?,
        images: List<FileContainer>
    ): Boolean {
        // The whole form is built here because the service takes a finished MultipartBody.
        // Optional fields are left out instead of being sent empty.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("title", title)
            .addFormDataPart("description", description)
            .addFormDataPart("category_id", category.id.toString())
            .addFormDataPart("customer_id", customer.id.toString())
        // The date is taken in the Calendar's own time zone, so a local midnight does not move to
        // the day before. LocalDate.toString gives the yyyy-MM-dd form.
        dueDate?.let { body.addFormDataPart("due_date", it.toInstant().atZone(it.timeZone.toZoneId()).toLocalDate().toString()) }
        assignee?.let { body.addFormDataPart("assignee_id", it.id.toString()) }
        // Each image is its own part under the shared name images[], carrying the file name and
        // the container's MIME type. The file is read only when the request body is written.
        images.forEach { body.addFormDataPart("images[]", it.file.name, it.file.asRequestBody(it.mimeType.toMediaType())) }
        // A null body and false both count as failure.
        return service.sendNewTask(body.build()).bodyOrThrow() == true
    }

    /** Sends the support info (key to value); true when the server took it. */
    suspend fun sendSupportInfo(supportInfo: Map<String, String>): Boolean {
        // bodyOrThrow throws on any non-2xx answer, so reaching the return means the server
        // accepted the data.
        service.sendSupportInfo(supportInfo).bodyOrThrow()
        return true
    }

    /** The surveys web module's URL for the logged-in user. */
    suspend fun loadSurveysUrlRemote(): String =
        service.getSurveysUrl().bodyOrThrow()?.url ?: throw IOException("no surveys url")

    /** The academy web module's URL for the logged-in user. */
    suspend fun loadAcademyUrlRemote(): String =
        service.getAcademyUrl().bodyOrThrow()?.url ?: throw IOException("no academy url")

    /** The access token of the logged-in user, or null when logged out. */
    fun loadValidAccessToken(): String? = preferences.getString(KEY_ACCESS_TOKEN, null)

    /** The currencies of expenses; the first is the one in use. */
    suspend fun loadExpenseCurrenciesRemote(): List<ExpenseCurrency>? = service.getExpenseCurrencies().bodyOrThrow()

    /** Sends a new expense with its receipt images; returns whether the server took it. */
    suspend fun createExpenseRemote(
        type: ExpenseType,
        title: String?,
        description: String?,
        date: LocalDate?,
        hours: Int?,
        amount: Double?,
        images: List<FileContainer>
    ): Boolean {
        // mapOf keeps this insertion order, so the parts go out in the same order.
        val fields = mapOf(
            "typeId" to type.id, "title" to title, "description" to description,
            "date" to date, "hours" to hours, "amount" to amount
        )
        // Null values are dropped, so the server sees only the fields given. Each remaining value
        // is sent as its toString, for example a LocalDate as yyyy-MM-dd and amount 12.5 as
        // "12.5". Images follow under the part name images.
        val parts = fields.mapNotNull { (name, value) -> value?.let { MultipartBody.Part.createFormData(name, it.toString()) } } +
            images.map { MultipartBody.Part.createFormData("images", it.file.name, it.file.asRequestBody(it.mimeType.toMediaType())) }
        // A missing body counts as failure.
        return service.createExpense(parts).bodyOrThrow()?.success == true
    }

    /**
     * RemoteExpense.toExpense parses the date string, so a malformed date throws
     * DateTimeParseException there.
     */
    suspend fun loadExpenseRemote(id: Long): Expense? = service.getExpense(id).bodyOrThrow()?.toExpense()

    /** Returns whether the server deleted the expense (it keeps one that can't be deleted). */
    suspend fun deleteExpenseRemote(id: Long): Boolean = service.deleteExpense(id).bodyOrThrow()?.success == true

    /** Tells the server (if it can be reached) and forgets the session and the user's data. */
    suspend fun logout() {
        // The server is told only while a token exists, since the interceptor needs the token to
        // name the user. Any failure is logged and ignored.
        if (checkIsLoggedInLocal()) {
            try {
                service.logout().bodyOrThrow()
            } catch (e: Exception) {
                Timber.w(e, "logout not sent to the server.")
            }
        }
        // The local session is cleared whatever the server answered.
        clearSessionLocal()
    }

    /**
     * Modules, the chat app id and the server settings are kept; only the data tied to the user is
     * removed.
     */
    private fun clearSessionLocal() {
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_BADGES)
            .remove(KEY_SENDBIRD_SESSION_TOKEN)
            .apply()
    }

    /**
     * toHttpUrl throws IllegalArgumentException when the stored or default text is not a valid
     * http or https URL.
     */
    private fun readBaseUrl(): HttpUrl =
        (preferences.getString(KEY_BASE_URL, null) ?: context.getString(R.string.base_url_default)).toHttpUrl()

    private fun readBaseUrlCustomer(): String =
        preferences.getString(KEY_BASE_URL_CUSTOMER, null) ?: context.getString(R.string.base_url_default_customer)

    /**
     * Retrofit requires the base URL's path to end in "/". Relative endpoint paths such as
     * api/user resolve under it.
     */
    private fun createService(): IntranetService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(IntranetService::class.java)

    /** The server answers 403 "user deactivated" for a deactivated user. */
    private fun <T> Response<T>.bodyOrThrow(): T? {
        // An error body can be read only once, and this check consumes it. A 403 without the
        // marker text falls through to HttpStatusException(403).
        if (code() == 403 && errorBody()?.string()?.contains(USER_DEACTIVATED) == true) {
            throw UserDeactivatedException()
        }
        if (!isSuccessful) throw HttpStatusException(code())
        // A successful answer can still have a null body, for example with status 204, and callers
        // treat that as no data.
        return body()
    }

    /**
     * Because this extends IOException, callers that catch IOException also handle HTTP errors;
     * updateLoggedInState reads code to single out 401.
     */
    private class HttpStatusException(val code: Int) : IOException("HTTP $code")

    companion object {
        /**
         * The public keys can be used outside this class; the private ones are used only here.
         */
        const val PREFERENCES_NAME = "intranet_repository"
        const val KEY_BASE_URL = "base_url"
        const val KEY_BASE_URL_CUSTOMER = "base_url_customer"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_USER = "user"
        private const val KEY_MODULES = "modules"
        private const val KEY_SENDBIRD_APP_ID = "sendbird_app_id"
        private const val KEY_SENDBIRD_SESSION_TOKEN = "sendbird_session_token"
        private const val KEY_BADGES = "badges"
        private const val USER_DEACTIVATED = "user deactivated"
    }
}
