/*
 * Declares the server's endpoints as Retrofit suspend functions that return the whole Response.
 * RepositoryManager builds the service on the stored base URL and reads each answer through its
 * bodyOrThrow, so a failing status does not throw here. Paths have no leading slash, so they
 * resolve under the base URL's path. JSON goes through RepositoryManager's Moshi, while multipart
 * bodies and the raw download bypass the converter.
 */
package ch.garrenia.zeiterfassung.repository.remote

import ch.garrenia.zeiterfassung.data.Badges
import ch.garrenia.zeiterfassung.data.DocumentCategory
import ch.garrenia.zeiterfassung.data.News
import ch.garrenia.zeiterfassung.data.NewsCategory
import ch.garrenia.zeiterfassung.data.NewsDetail
import ch.garrenia.zeiterfassung.data.PhonebookEntry
import ch.garrenia.zeiterfassung.data.User
import ch.garrenia.zeiterfassung.data.expenses.ExpenseCurrency
import ch.garrenia.zeiterfassung.data.timelogBasic.CreateEntry
import ch.garrenia.zeiterfassung.data.timelogBasic.Timelog
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteAppVersion
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteClientConfig
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteDocumentExplorerDirectory
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteExpense
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteExpenseResult
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteJobDetails
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteSessionToken
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteTelemetry
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteWebModuleUrl
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The intranet server's REST API. Calls that need a user carry its access token (RepositoryManager
 * adds it).
 */
interface IntranetService {
    /**
     * Its module map overrides the app's default module flags in updateClientConfig.
     */
    @GET("api/client-config")
    suspend fun getClientConfig(): Response<RemoteClientConfig>

    @GET("api/app/version")
    suspend fun getAppVersion(): Response<RemoteAppVersion>

    /**
     * A 401 here makes updateLoggedInState end the session.
     */
    @GET("api/user")
    suspend fun getUser(): Response<User>

    @GET("api/badges")
    suspend fun getBadges(): Response<Badges>

    @GET("api/chat/session-token")
    suspend fun getSendbirdSessionToken(): Response<RemoteSessionToken>

    /**
     * Unit: only the status of the answer is read.
     */
    @POST("api/telemetry")
    suspend fun sendTelemetry(@Body telemetry: RemoteTelemetry): Response<Unit>

    /**
     * Sent with the current token, which identifies the session to end.
     */
    @POST("api/logout")
    suspend fun logout(): Response<Unit>

    @GET("api/phonebook")
    suspend fun getPhonebookEntries(): Response<List<PhonebookEntry>>

    @GET("api/jobs/{id}")
    suspend fun getJobDetails(@Path("id") id: Long): Response<RemoteJobDetails>

    /** Answers "true" when stored, else a message such as "Overlapping timelog". */
    @POST("api/time-entries")
    suspend fun sendTimeEntry(@Body entry: CreateEntry): Response<String>

    @GET("api/time-entries")
    suspend fun getTimeEntries(): Response<List<Timelog>>

    /**
     * The id goes in the path, and the body is the server's removed flag.
     */
    @DELETE("api/time-entries/{id}")
    suspend fun deleteTimeEntry(@Path("id") id: Long): Response<Boolean>

    /** A new task: form fields and images[] files. */
    @POST("api/tasks")
    suspend fun sendNewTask(@Body task: MultipartBody): Response<Boolean>

    @GET("api/news/categories")
    suspend fun getNewsCategories(): Response<List<NewsCategory>>

    /** categoryIds: comma-separated; null for all news. */
    @GET("api/news")
    suspend fun getNews(@Query("categoryIds") categoryIds: String?): Response<List<News>>

    @GET("api/news/{id}")
    suspend fun getNewsContent(@Path("id") newsId: Long): Response<NewsDetail>

    /**
     * Moshi sends the map as one flat JSON object of string values.
     */
    @POST("api/support-info")
    suspend fun sendSupportInfo(@Body supportInfo: Map<String, String>): Response<Unit>

    /**
     * Both web-module endpoints share RemoteWebModuleUrl; RepositoryManager throws IOException
     * when the url is missing.
     */
    @GET("api/surveys-wv/url")
    suspend fun getSurveysUrl(): Response<RemoteWebModuleUrl>

    @GET("api/academy-wv/url")
    suspend fun getAcademyUrl(): Response<RemoteWebModuleUrl>

    @GET("api/documents")
    suspend fun getDocuments(): Response<List<DocumentCategory>>

    /** Without a path, the root directory. */
    @GET("api/document-explorer")
    suspend fun getDocumentExplorerDirectory(@Query("path") path: String?): Response<RemoteDocumentExplorerDirectory>

    /** A file of the server; url is absolute or relative to the base URL. */
    @Streaming
    @GET
    suspend fun download(@Url url: String, @Header("Accept") mimeType: String): Response<ResponseBody>

    @GET("api/app/expenses/currencies")
    suspend fun getExpenseCurrencies(): Response<List<ExpenseCurrency>>

    /** The expense's fields and its receipt images as a multipart form. */
    @Multipart
    @POST("api/app/expenses")
    suspend fun createExpense(@Part parts: List<MultipartBody.Part>): Response<RemoteExpenseResult>

    /**
     * The date arrives as a string and is parsed later in RemoteExpense.toExpense.
     */
    @GET("api/app/expenses/{id}")
    suspend fun getExpense(@Path("id") id: Long): Response<RemoteExpense>

    /**
     * Answers with the same result shape as createExpense.
     */
    @DELETE("api/app/expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: Long): Response<RemoteExpenseResult>
}
