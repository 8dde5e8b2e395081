package pro.lornefen.app.data.remote

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import pro.lornefen.app.data.auth.TokenStore
import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.serialization.lorneFenJson
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.create

/** The API's base URL; a run on this machine points it elsewhere with -Dlornefen.baseUrl=... */
val apiBaseUrl: String get() = System.getProperty("lornefen.baseUrl") ?: "https://app.example/"

/**
 * The HTTP stack: one authorized OkHttp client (headers, server Date, 401 → refresh and retry)
 * and the Retrofit APIs built on it. The TokenStore is never cleared here: that is the session's job.
 */
class NetworkFactory(
    private val tokenStore: TokenStore,
    private val onUnauthorized: () -> Unit,
    private val onServerDate: (String?) -> Unit,
) {
    private val jsonType = "application/json".toMediaType()

    /** Without the authenticator: used as is for the refresh call. */
    private val baseClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HeaderInterceptor(tokenStore))
        .addNetworkInterceptor { chain -> chain.proceed(chain.request()).also { onServerDate(it.header("Date")) } }
        .build()

    val authorizedClient: OkHttpClient = baseClient.newBuilder()
        .authenticator(Authenticator { _, response -> refreshAndRetry(response) })
        .build()

    /** Presigned S3 PUT: no auth headers, no forced Content-Type, room for 25 MB files. */
    val rawUploadClient: OkHttpClient = OkHttpClient.Builder().writeTimeout(2, TimeUnit.MINUTES).build()

    /** Scans fail fast so the kiosk queues them offline instead of waiting. */
    private val scanClient = authorizedClient.newBuilder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS)
        .build()

    private fun retrofit(client: OkHttpClient) = Retrofit.Builder().baseUrl(apiBaseUrl).client(client)
        .addConverterFactory(lorneFenJson.asConverterFactory(jsonType)).build()

    private val retrofit = retrofit(authorizedClient)
    val authApi: AuthApi = retrofit.create()
    val approvalApi: ApprovalApi = retrofit.create()
    val permissionsApi: PermissionsApi = retrofit.create()
    val payrollApi: PayrollApi = retrofit.create()
    val cashflowApi: CashflowApi = retrofit.create()
    val kioskApi: KioskApi = retrofit.create()
    val kioskScanApi: KioskApi = retrofit(scanClient).create()
    val attachmentApi: AttachmentApi = retrofit.create()
    val versionApi: VersionApi = retrofit.create()

    /**
     * A 401 on login means bad credentials. If another call already refreshed, retry with the new
     * token; else refresh once. A refused refresh reports onUnauthorized; a network error does not.
     */
    @Synchronized
    private fun refreshAndRetry(response: Response): Request? {
        val request = response.request
        if (response.priorResponse != null || request.url.encodedPath.endsWith("/api/auth/mobile/login")) return null
        val current = tokenStore.accessToken
        if (current != null && request.header("Authorization") != "Bearer $current") {
            return request.newBuilder().header("Authorization", "Bearer $current").build()
        }
        val refreshToken = tokenStore.refreshToken ?: return null.also { onUnauthorized() }
        val body = lorneFenJson.encodeToString(RefreshRequest(refreshToken)).toRequestBody(jsonType)
        val url = apiBaseUrl.toHttpUrl().resolve("/api/auth/mobile/refresh")!!
        val data = try {
            baseClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { r ->
                val parsed = runCatching { lorneFenJson.decodeFromString<ApiResponse<RefreshData>>(r.body!!.string()) }
                parsed.getOrNull()?.takeIf { r.isSuccessful && it.success }?.data
            }
        } catch (e: IOException) {
            return null
        } ?: return null.also { onUnauthorized() }
        tokenStore.accessToken = data.accessToken
        tokenStore.refreshToken = data.refreshToken
        return request.newBuilder().header("Authorization", "Bearer ${data.accessToken}").build()
    }
}
