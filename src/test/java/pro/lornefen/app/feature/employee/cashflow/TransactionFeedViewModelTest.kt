/*
 * Checks that the cashflow feed loads pages as the list is scrolled and groups rows under day
 * headers. Seven extra expenses are created through the service before the view model exists, then
 * the feed screen is composed. Scrolling to the oldest day headers pulls in the second page until
 * hasMore turns false.
 */
package pro.lornefen.app.feature.employee.cashflow

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.cashflow.CreateTransactionRequest
import pro.lornefen.app.data.model.cashflow.TransactionType
import pro.lornefen.app.feature.cashflow.build
import pro.lornefen.app.feature.cashflow.awaitFrames
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.app.feature.cashflow.ownerPerms
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransactionFeedViewModelTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun feedPagesOnScrollUnderDayHeaders() {
        val container = liveContainer(server)
        // 14 seeded + 7 older ones: the second page of 20 holds one.
        runBlocking {
            (1..7).forEach {
                container.cashflowService().createTransaction(
                    CreateTransactionRequest(TransactionType.EXPENSE, "2024-01-0$it", BigDecimal.TEN, "RUB", "acc-cash"),
                )
            }
        }
        val vm = build<TransactionFeedViewModel>(TransactionFeedViewModel.factory(container))
        rule.setContent { CompositionLocalProvider(LocalAppContainer provides container) { CashflowFeedScreen(vm, ownerPerms, {}, {}) } }
        // The first page holds 20 rows, one short of the 21 in total.
        rule.awaitFrames { vm.state.value.items.size == 20 }
        // A relative day header must appear among the first page's rows.
        rule.onNodeWithText("Вчера").assertExists()

        // Scrolling until the header "2 января 2024" is reached triggers the load of page 2.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("2 января 2024"))
        rule.awaitFrames { vm.state.value.items.size == 21 }
        // With all 21 rows loaded, hasMore turns false.
        assertFalse(vm.state.value.hasMore)
        // The header of the oldest day must be reachable too.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("1 января 2024"))
    }
}
