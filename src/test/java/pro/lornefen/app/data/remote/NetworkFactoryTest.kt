/*
 * Runs the real auth, cashflow, permissions and payroll services over NetworkFactory's APIs
 * against a MockWebServer that answers with queued status codes and bodies. The base URL system
 * property is set while the server field initializes, before the factory field further down is
 * built. A fake TokenStore keeps tokens in memory, and the factory's two callbacks count
 * unauthorized reports and collect each response Date header. Tests then read the recorded
 * requests to check headers, token refresh and how each failure becomes an ApiError.
 */
package pro.lornefen.app.data.remote

import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.auth.TokenStore
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.service.real.RealAuthService
import pro.lornefen.app.data.service.real.RealCashflowService
import pro.lornefen.app.data.service.real.RealPayrollService
import pro.lornefen.app.data.service.real.RealPermissionsService

/** The real services on NetworkFactory's stack against exact server answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NetworkFactoryTest {
    /**
     * start must run before url can report the port; the root URL becomes the base.
     */
    private val server = MockWebServer().apply { start(); System.setProperty("lornefen.baseUrl", url("/").toString()) }
    /**
     * In-memory store, so tests can preset tokens and read back what a refresh wrote.
     */
    private val tokens = object : TokenStore {
        override var accessToken: String? = null
        override var refreshToken: String? = null
        override var organizationId: String? = null
        override fun clear() { accessToken = null; refreshToken = null; organizationId = null }
    }
    /**
     * Bumped by the factory's second argument; only a refused refresh is expected to trigger it.
     */
    private var unauthorized = 0
    /**
     * Collects the Date header value of each response, passed to the third argument.
     */
    private val dates = mutableListOf<String?>()
    private val network = NetworkFactory(tokens, { unauthorized++ }, { dates += it })

    /**
     * MockWebServer serves queued replies in order, one per request, each with the same fixed Date
     * header.
     */
    private fun answer(code: Int, body: String = "") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).addHeader("Date", "Wed, 16 Dec 2026 10:00:00 GMT"))

    /**
     * Returns what the call threw, or null on success, so error tests compare the exception
     * itself.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()

    @After fun tearDown() { server.shutdown() }

    @Test
    fun loginThenTransactionPageDropsBadElement() = runBlocking {
        answer(200, """{"success":true,"data":{"accessToken":"a1","refreshToken":"r1","expiresAt":"2026-12-17T00:00:00Z",
            "user":{"id":"u1","name":"Ann"},"memberships":[{"organizationId":"o1","organizationName":"Org","organizationSlug":"org"}]}}""")
        val session = RealAuthService(network.authApi).login("ann@lornefen.test", "secret123")
        assertEquals(listOf("a1", "Ann", "o1"), listOf(session.accessToken, session.user.displayName, session.memberships[0].organizationId))
        // The login request goes out with no Authorization header, since the store is still empty
        // here.
        assertEquals(null, server.takeRequest().getHeader("Authorization"))

        // Later requests take the bearer token and organization id from the store.
        tokens.accessToken = "a1"; tokens.organizationId = "o1"
        // t2 has an unknown type and no date or amount; the page keeps t1 and drops t2 instead of
        // failing as a whole.
        answer(200, """{"success":true,"data":{"items":[{"id":"t1","type":"income","date":"2026-12-01","amount":"10.50"},
            {"id":"t2","type":"gift"}],"pagination":{"page":1,"limit":20,"total":2,"pages":1}}}""")
        val page = RealCashflowService(network.cashflowApi).listTransactions(1, 20, TransactionFilter())
        assertEquals(listOf("t1" to BigDecimal("10.50")), page.items.map { it.id to it.amount })
        val request = server.takeRequest()
        assertEquals(listOf("Bearer a1", "o1"), listOf(request.getHeader("Authorization"), request.getHeader("X-Organization-Id")))
        // Both responses so far carried the Date header, and each reached the callback.
        assertEquals(2, dates.count { it == "Wed, 16 Dec 2026 10:00:00 GMT" })
    }

    @Test
    fun expiredTokenRefreshesAndRetries() = runBlocking {
        // Reply order: 401 for the first call, then the refresh answer, then the retried call's
        // body.
        tokens.accessToken = "old"; tokens.refreshToken = "r1"
        answer(401)
        answer(200, """{"success":true,"data":{"accessToken":"new","refreshToken":"r2","expiresAt":"2026-12-17T00:00:00Z"}}""")
        answer(200, """{"success":true,"data":{"permissions":["cashflow.view"]}}""")
        assertEquals(listOf("cashflow.view"), RealPermissionsService(network.permissionsApi).fetchPermissions().permissions)
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"))
        val refresh = server.takeRequest()
        // The refresh posts the stored refresh token to this path, and the retry carries the new
        // access token.
        assertEquals("/api/auth/mobile/refresh" to """{"refreshToken":"r1"}""", refresh.path to refresh.body.readUtf8())
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"))
        assertEquals(listOf("new", "r2"), listOf(tokens.accessToken, tokens.refreshToken))
        // Both tokens are replaced in the store, and a successful refresh reports no unauthorized.
        assertEquals(0, unauthorized)
    }

    @Test
    fun refusedRefreshReportsUnauthorized() {
        tokens.accessToken = "old"; tokens.refreshToken = "r1"
        // The call and the refresh both get 401, so the call fails with Unauthorized, the callback
        // fires once and the old access token stays.
        answer(401)
        answer(401, """{"success":false,"error":"expired"}""")
        assertEquals(ApiError.Unauthorized, failure { RealPayrollService(network.payrollApi).fetchQr() })
        assertEquals(1, unauthorized)
        assertEquals("old", tokens.accessToken)
    }

    @Test
    fun apiCallMapsErrors() {
        val payroll = RealPayrollService(network.payrollApi)
        // A 401 on login maps to Unauthorized but does not fire the callback, whose count is still
        // 0 at the end.
        answer(401, """{"success":false,"error":"bad password"}""")
        assertEquals(ApiError.Unauthorized, failure { RealAuthService(network.authApi).login("ann@lornefen.test", "wrong1") })
        answer(404)
        assertEquals(ApiError.NotFound, failure { payroll.fetchQr() })
        // 429 keeps the server's message, 500 keeps message and code, and a non-JSON 500 body
        // falls back to HTTP_ plus the status.
        answer(429, """{"success":false,"error":"Слишком часто","code":"RATE"}""")
        assertEquals(ApiError.RateLimited("Слишком часто"), failure { payroll.fetchQr() })
        answer(500, """{"success":false,"error":"Сбой","code":"DB_DOWN"}""")
        assertEquals(ApiError.ServerError("Сбой", "DB_DOWN"), failure { payroll.fetchQr() })
        answer(500, "<html>")
        assertEquals("HTTP_500", (failure { payroll.fetchQr() } as ApiError.ServerError).code)
        // A 200 whose body says success false is also an error.
        answer(200, """{"success":false,"error":"Нет профиля","code":"NO_PROFILE"}""")
        assertEquals(ApiError.ServerError("Нет профиля", "NO_PROFILE"), failure { payroll.fetchQr() })
        assertEquals(0, unauthorized)
        // With the server down the call cannot connect and maps to NetworkError.
        server.shutdown()
        assertEquals(ApiError.NetworkError, failure { payroll.fetchQr() })
    }
}
