/*
 * Runs the real services through the application's container against a StubServer on a free port:
 * log in, store the tokens, then load a filtered cashflow page.
 */
package pro.lornefen.app.data.service.real

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.auth.EncryptedTokenStore
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RealServicesTest {
    /**
     * Port 0 lets the system choose a free port, which baseUrl then reports.
     */
    private val server = StubServer.start(port = 0)

    @After
    fun stop() {
        server.close()
        // Cleared so the base URL does not carry into later tests in the same process.
        System.clearProperty("lornefen.baseUrl")
    }

    @Test
    fun loginStoresTokensAndLoadsACashflowPage() = runBlocking {
        System.setProperty("lornefen.baseUrl", server.baseUrl)
        val app = ApplicationProvider.getApplicationContext<LorneFenApp>()
        val container = app.container

        val session = container.authService().login("manager@lornefen.test", "secret123")
        // The test copies the session into the store itself; the cashflow call below reads those
        // tokens.
        container.tokenStore.accessToken = session.accessToken
        container.tokenStore.refreshToken = session.refreshToken
        container.tokenStore.organizationId = session.memberships.single().organizationId

        val page = container.cashflowService().listTransactions(1, 3, TransactionFilter(type = "expense"))
        assertEquals(3, page.items.size)
        assertTrue(page.items.all { it.type == TransactionType.EXPENSE && it.account != null })
        assertTrue(page.pagination.hasMore)
        // A new EncryptedTokenStore on the application sees the same access token, so the
        // container's store writes through to it.
        assertEquals(session.accessToken, EncryptedTokenStore(app).accessToken)
    }
}
