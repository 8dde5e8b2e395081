/*
 * Drives CashflowScaffold as a logged-in manager and checks moves between the home blocks, the
 * filtered feed, the add form and the accounts and more tabs, on mock data or, in the last test, a
 * StubServer. The helper show installs a container through LocalAppContainer and returns a setter
 * that swaps in a new LoggedIn state. View models post work to the main looper, so every click or
 * state change is followed by settle, which advances that looper and waits for Compose to go idle.
 */
package pro.lornefen.app.feature.cashflow

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class CashflowScaffoldTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Mock-data manager with every cashflow right and only the cashflow view available.
     */
    private val manager = AuthUiState.LoggedIn(
        displayName = "Мария", email = "manager@lornefen.test", organizationName = "Кафе",
        availableViews = listOf(AppView.CASHFLOW), selectedView = AppView.CASHFLOW, useLiveAPI = false,
        canViewCashflow = true, canCreateCashflow = true, canViewAccounts = true, canViewBalances = true,
    )

    /**
     * The container defaults to a fresh one, and its useLiveAPI is copied from the first state
     * before composing, so container and UI agree on which services to use.
     */
    private fun show(first: AuthUiState.LoggedIn, container: AppContainer = AppContainer(ApplicationProvider.getApplicationContext())): (AuthUiState.LoggedIn) -> Unit {
        var state by mutableStateOf(first)
        container.useLiveAPI = first.useLiveAPI
        rule.setContent {
            CompositionLocalProvider(LocalAppContainer provides container) { CashflowScaffold(state, {}, {}, {}, {}, "Версия 1.0") }
        }
        settle()
        // The returned setter replaces the state and settles again.
        return { state = it; settle() }
    }

    private fun settle() {
        // Several rounds, so work posted while an earlier round runs is drained as well.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); rule.waitForIdle() }
    }

    /**
     * Takes the first match, since the same text can appear on more than one node.
     */
    private fun click(text: String) { rule.onAllNodesWithText(text).onFirst().performClick(); settle() }
    /**
     * Bottom-bar tabs are matched by content description, not text, searching the unmerged tree.
     */
    private fun tab(label: String) { rule.onNodeWithContentDescription(label, useUnmergedTree = true).performClick(); settle() }

    @Test
    fun homeBlocksOpenTheFeedFilteredAndTheBarReachesEveryTab() {
        val update = show(manager)
        rule.onNodeWithText("Куда ушли деньги").assertExists()
        rule.onNodeWithText("Последние операции").assertExists()

        // This home entry opens the feed with 4 active filters, shown on the reset chip.
        click("Продукты")
        rule.onNodeWithText("Сбросить · 4").assertExists()
        tab("Главная")
        // The whole-feed link opens the feed unfiltered, so no reset chip exists.
        click("Вся лента")
        rule.onNodeWithText("Сбросить", substring = true).assertDoesNotExist()
        tab("Главная")
        click("Касса")
        rule.onNodeWithText("Сбросить · 1").assertExists()

        // Opens the add form and types a comment; changing the signed-in email then discards that
        // draft.
        click("Добавить")
        rule.onNodeWithText("Прикрепить файл").assertExists()
        rule.onNodeWithText("Комментарий").performTextInput("Черновик")
        update(manager.copy(email = "owner@lornefen.test"))
        rule.onNodeWithText("Черновик").assertDoesNotExist()
        // The more tab shows the version string passed to the scaffold.
        tab("Ещё")
        rule.onNodeWithText("Версия 1.0").assertExists()
    }

    @Test
    fun accountsTabListsGroupsAndOpensTheFeedOrSaysNoAccess() {
        val update = show(manager)
        tab("Счета")
        rule.onNodeWithText("Основные").assertExists()
        rule.onNodeWithText("Без группы").assertExists()
        // Opening an account filters the feed by that one account.
        click("Валютный счёт")
        rule.onNodeWithText("Сбросить · 1").assertExists()

        // Without canViewAccounts the same tab shows the no-access message.
        update(manager.copy(canViewAccounts = false))
        tab("Счета")
        rule.onNodeWithText("Нет доступа к операциям с устройства").assertExists()
    }

    @Test
    fun liveHomeAndAccountsComeFromTheServer() {
        // This test builds its own live container, logs in through the stub and stores the tokens
        // before composing, so home and accounts load from the server.
        val server = StubServer.start(port = 0)
        try {
            System.setProperty("lornefen.baseUrl", server.baseUrl)
            val container = AppContainer(ApplicationProvider.getApplicationContext())
            container.useLiveAPI = true
            val session = runBlocking { container.authService().login("manager@lornefen.test", "secret123") }
            container.tokenStore.accessToken = session.accessToken
            container.tokenStore.refreshToken = session.refreshToken
            container.tokenStore.organizationId = session.memberships.single().organizationId

            show(manager.copy(useLiveAPI = true), container)
            rule.onNodeWithText("Касса").assertExists()
            tab("Счета")
            rule.onNodeWithText("Основные").assertExists()
            click("Карта Анны")
            rule.onNodeWithText("Сбросить · 1").assertExists()
        } finally {
            // Closed in finally so a failed assertion does not leave the server running.
            server.close()
        }
    }
}
