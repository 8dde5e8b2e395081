/*
 * Composes SettingsScreen for a logged-in owner who has two views and records every callback into
 * one list. Choosing a view, flipping the only toggle, pressing check and pressing logout must
 * each call their callback once, in that order.
 */
package pro.lornefen.app.feature.settings

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.session.AuthUiState

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun switchAndButtonsCallBack() {
        val calls = mutableListOf<Any>()
        val state = AuthUiState.LoggedIn(
            displayName = "Анна", email = "owner@lornefen.test", organizationName = "Ромашка",
            availableViews = listOf(AppView.EMPLOYEE, AppView.CASHFLOW), selectedView = AppView.EMPLOYEE,
            useLiveAPI = true, biometricAvailable = true,
        )
        rule.setContent {
            // The first two callbacks receive the chosen AppView and the toggle's new value, which
            // is why the list expects CASHFLOW and true.
            SettingsScreen(state, { calls += it }, { calls += it }, { calls += "logout" }, { calls += "check" }, "Версия 0.6.1 — актуальная")
        }

        rule.onNodeWithText("Финансы").performClick()
        rule.onNode(isToggleable()).performClick()
        // performScrollTo brings each button into view before the click.
        rule.onNodeWithText("Проверить").performScrollTo().performClick()
        rule.onNodeWithText("Выйти").performScrollTo().performClick()
        assertEquals(listOf(AppView.CASHFLOW, true, "check", "logout"), calls)
    }
}
