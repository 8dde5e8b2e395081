/*
 * Runs the employee scaffold end to end under Robolectric. A stub server stands in for the API, a
 * real session view model logs in, and the resulting LoggedIn state is shown in EmployeeScaffold
 * inside the app container. The await helper alternates Compose idling, main-looper time and short
 * real sleeps, because network answers arrive on other threads while UI work waits on the main
 * looper. The tests step through dashboard months, open the shifts, profile and finance tabs, and
 * check that the QR screen refetches on its timer only while it is composed.
 */
package pro.lornefen.app.feature.employee

import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.core.util.EmployeeMonth
import pro.lornefen.app.core.util.monthYearLabel
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.data.service.mock.MockPayrollService
import pro.lornefen.app.feature.employee.qr.QrCodeScreen
import pro.lornefen.app.feature.employee.qr.QrViewModel
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.app.session.SessionViewModel
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class EmployeeScaffoldTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The server address is published as a system property when the server field is initialised,
     * ahead of the container field below; stop clears it again.
     */
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<LorneFenApp>().container

    @After
    fun stop() {
        server.close()
        System.clearProperty("lornefen.baseUrl")
    }

    /** Runs the main looper (and its clock) until [done]; network answers arrive on other threads. */
    private fun await(done: () -> Boolean) {
        // Up to 300 rounds of 100 ms of looper time plus a 10 ms sleep, about 30 s of main-looper
        // time, run before the wait gives up.
        repeat(300) {
            rule.waitForIdle()
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // On timeout, the failure message is the dumped semantics tree, so the screen content at
        // that moment is visible.
        throw AssertionError(rule.onRoot().printToString())
    }

    private fun awaitText(text: String) = await { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Requiring isSelectable picks the navigation tab rather than other text with the same label.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())

    /** Logs the employee in through the session view model and shows the scaffold with its state. */
    private fun showEmployee(live: Boolean = true): MutableState<AuthUiState.LoggedIn> {
        container.useLiveAPI = live
        val session = SessionViewModel.factory(container).create(SessionViewModel::class.java, MutableCreationExtras())
        session.login("employee@lornefen.test", "secret123")
        val settled = { session.state.value.let { it is AuthUiState.LoggedIn || it is AuthUiState.OfferBiometric } }
        // Login may stop at the organisation choice, so the first wait also ends there.
        await { settled() || session.state.value is AuthUiState.ChoosingOrg }
        // The mock account belongs to two organisations.
        (session.state.value as? AuthUiState.ChoosingOrg)?.let { session.selectOrg(it.memberships.first()) }
        await(settled)
        // OfferBiometric carries the pending LoggedIn state, which is shown without accepting the
        // offer.
        val loggedIn = session.state.value.let { it as? AuthUiState.LoggedIn ?: (it as AuthUiState.OfferBiometric).pending }
        // Returned as mutable state so a test can swap in a changed LoggedIn value and have the
        // scaffold recompose.
        val state = mutableStateOf(loggedIn)
        rule.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                // The last argument is the update status text that the settings screen is expected
                // to show.
                EmployeeScaffold(state.value, {}, {}, {}, {}, "Обновлений нет")
            }
        }
        return state
    }

    @Test
    fun dashboardStepsMonthsAndScrollsToPayments() {
        // Uses the container with useLiveAPI switched off.
        showEmployee(live = false)
        awaitText("Здравствуйте")
        val month = EmployeeMonth.current()
        // At the current month there is nothing later to step to, so the next-month button starts
        // disabled.
        rule.onNodeWithContentDescription("Следующий месяц").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Предыдущий месяц").performClick()
        rule.onNodeWithText(monthYearLabel(month.minusMonths(1))).assertExists()
        rule.onNodeWithContentDescription("Следующий месяц").assertIsEnabled().performClick()
        rule.onNodeWithText(monthYearLabel(month)).assertExists()
        // Tapping the paid summary is expected to bring the payments section into view.
        rule.onNodeWithText("Выплачено", substring = true).performScrollTo().performClick()
        awaitText("Выплаты")
        rule.onNodeWithText("Выплаты").assertIsDisplayed()
    }

    @Test
    fun shiftsTabShowsCalendarScheduleAndSummary() {
        showEmployee()
        tab("Смены").performClick()
        awaitText("· сегодня")
        rule.onNodeWithText("БЛИЖАЙШИЕ СМЕНЫ").assertExists()
        rule.onNodeWithText("Норма").assertExists()
        rule.onNodeWithContentDescription("Предыдущий месяц").performClick()
        awaitText(monthYearLabel(EmployeeMonth.current().minusMonths(1)))
    }

    @Test
    fun profileShowsRolesContactsAndOpensSettings() {
        showEmployee()
        tab("Профиль").performClick()
        awaitText("+7 900 123-45-67")
        rule.onNodeWithText("Иван Петров").assertExists()
        rule.onNodeWithText("1 марта 2024").assertExists()
        rule.onNodeWithText("за смену", substring = true).assertExists()
        rule.onNodeWithText("Настройки").performScrollTo().performClick()
        awaitText("Обновлений нет")
    }

    @Test
    fun financeTabOnlyWithCashflowPermission() {
        val state = showEmployee()
        tab("Финансы").performClick()
        awaitText("Проводки")
        rule.onNodeWithContentDescription("Новая проводка").performClick()
        awaitText("Новая проводка")
        // Removing the cashflow permission from the shown state removes the Finance tab on
        // recomposition.
        state.value = state.value.copy(canCreateCashflow = false)
        tab("Финансы").assertDoesNotExist()
    }

    @Test
    fun qrRefreshesOnItsTimerWhileShownOnly() {
        var fetches = 0
        val mock = MockPayrollService()
        // Wraps the mock payroll service to count fetchQr calls.
        val vm = QrViewModel(object : PayrollService by mock {
            override suspend fun fetchQr() = mock.fetchQr().also { fetches++ }
        })
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) QrCodeScreen("Иван Петров", "Кафе", vm) }
        awaitText("Покажите код")
        // One refresh period plus 500 ms after the first fetch must give exactly two fetches: the
        // initial one and one timed refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QrViewModel.REFRESH_MS + 500))
        assertEquals(2, fetches)
        shown = false
        rule.waitForIdle()
        // Three more periods pass after the screen leaves composition, and the count must stay at
        // two, so the timer stops with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * QrViewModel.REFRESH_MS))
        assertEquals(2, fetches)
    }
}
