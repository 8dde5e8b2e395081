package pro.lornefen.app.data.service.real

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.auth.EncryptedTokenStore
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.data.remote.NetworkFactory
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RealServicesTest {
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun loginStoresTokensAndLoadsACashflowPage() = runBlocking {
        System.setProperty("lornefen.baseUrl", server.baseUrl)
        val tokens = EncryptedTokenStore(ApplicationProvider.getApplicationContext())
        val network = NetworkFactory(tokens, onUnauthorized = {}, onServerDate = {})

        val session = RealAuthService(network.authApi).login("manager@lornefen.test", "secret123")
        tokens.accessToken = session.accessToken
        tokens.refreshToken = session.refreshToken
        tokens.organizationId = session.memberships.single().organizationId

        val page = RealCashflowService(network.cashflowApi).listTransactions(1, 3, TransactionFilter(type = "expense"))
        assertEquals(3, page.items.size)
        assertTrue(page.items.all { it.type == TransactionType.EXPENSE && it.account != null })
        assertTrue(page.pagination.hasMore)
        assertEquals(session.accessToken, EncryptedTokenStore(ApplicationProvider.getApplicationContext()).accessToken)
    }
}
