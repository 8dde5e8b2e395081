/*
 * Composes CashflowFeedTab with feed and filter view models built on a live container over the
 * StubServer, applies a counterparty filter through the filter sheet, then resets it. Each step
 * waits with awaitFrames, which advances the compose clock one frame and idles the main looper
 * until a condition holds, so network answers and state effects both get to run. The feed's first
 * load, the filter view model's counterparty list and each filtered reload are awaited this way
 * before the UI is touched again.
 */
package pro.lornefen.app.feature.cashflow.feed

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.feature.cashflow.build
import pro.lornefen.app.feature.cashflow.awaitFrames
import pro.lornefen.app.feature.cashflow.liveContainer
import pro.lornefen.app.feature.cashflow.ownerPerms
import pro.lornefen.app.feature.employee.cashflow.TransactionFeedViewModel
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CashflowFeedTabTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start(port = 0)

    @After
    fun stop() = server.close()

    @Test
    fun filterSheetAppliesAndResets() {
        val container = liveContainer(server)
        val feed = build<TransactionFeedViewModel>(TransactionFeedViewModel.factory(container))
        val refs = build<TransactionFilterViewModel>(TransactionFilterViewModel.factory(container, true, true))
        // ownerPerms grants all six cashflow rights, and the container is also provided through
        // LocalAppContainer.
        rule.setContent { CompositionLocalProvider(LocalAppContainer provides container) { CashflowFeedTab(feed, refs, ownerPerms, {}, {}) } }
        rule.awaitFrames { feed.state.value.items.isNotEmpty() }

        rule.onNodeWithContentDescription("Фильтры").performClick()
        rule.awaitFrames { refs.state.value.counterparties.isNotEmpty() }
        // Scrolled to first because the sheet's fields and buttons may sit below the visible area.
        rule.onNodeWithText("Контрагент").performScrollTo().performClick()
        rule.onNodeWithText("ИП Сидоров").performClick()
        rule.onNodeWithText("Применить").performScrollTo().performClick()
        // Waits for the new filter and for loading to end, so the items come from the filtered
        // request, and every item must carry the chosen counterparty.
        rule.awaitFrames { feed.state.value.filter.counterpartyId == "cp-landlord" && !feed.state.value.isLoading }
        assertEquals(setOf("cp-landlord"), feed.state.value.items.map { it.counterpartyId }.toSet())

        rule.onNodeWithContentDescription("Фильтры").performClick()
        rule.onNodeWithText("Сбросить").performScrollTo().performClick()
        rule.onNodeWithText("Применить").performScrollTo().performClick()
        // After reset and apply the filter equals an empty TransactionFilter and the stub's full
        // feed of 14 items returns.
        rule.awaitFrames { feed.state.value.filter == TransactionFilter() && feed.state.value.items.size == 14 }
    }
}
