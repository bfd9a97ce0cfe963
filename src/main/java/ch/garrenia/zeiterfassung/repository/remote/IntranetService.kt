package ch.garrenia.zeiterfassung.repository.remote

import ch.garrenia.zeiterfassung.data.Badges
import ch.garrenia.zeiterfassung.data.User
import ch.garrenia.zeiterfassung.data.expenses.ExpenseCurrency
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteAppVersion
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteClientConfig
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteExpense
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteExpenseResult
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteSessionToken
import ch.garrenia.zeiterfassung.repository.remote.data.RemoteTelemetry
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
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The intranet server's REST API. Calls that need a user carry its access token (RepositoryManager
 * adds it).
 */
interface IntranetService {
    @GET("api/client-config")
    suspend fun getClientConfig(): Response<RemoteClientConfig>

    @GET("api/app/version")
    suspend fun getAppVersion(): Response<RemoteAppVersion>

    @GET("api/user")
    suspend fun getUser(): Response<User>

    @GET("api/badges")
    suspend fun getBadges(): Response<Badges>

    @GET("api/chat/session-token")
    suspend fun getSendbirdSessionToken(): Response<RemoteSessionToken>

    @POST("api/telemetry")
    suspend fun sendTelemetry(@Body telemetry: RemoteTelemetry): Response<Unit>

    @POST("api/logout")
    suspend fun logout(): Response<Unit>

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

    @GET("api/app/expenses/{id}")
    suspend fun getExpense(@Path("id") id: Long): Response<RemoteExpense>

    @DELETE("api/app/expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: Long): Response<RemoteExpenseResult>
}
