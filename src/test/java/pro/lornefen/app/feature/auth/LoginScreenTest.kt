/*
 * Checks that LoginScreen shows the error from a LoggedOut state, hands the typed email and
 * password to its submit callback, and disables the button while submitting.
 */
package pro.lornefen.app.feature.auth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.session.AuthUiState

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun submitsWhatWasTypedThenDisablesWhileSubmitting() {
        // Held in Compose state, so reassigning it below recomposes the screen without another
        // setContent.
        var state by mutableStateOf(AuthUiState.LoggedOut(errorMessage = "Неверный email или пароль"))
        var submitted: Pair<String, String>? = null
        rule.setContent { LoginScreen(state) { email, password -> submitted = email to password } }

        rule.onNodeWithText("Неверный email или пароль").assertExists()
        // Fields and the button are found by their visible labels, so changing a label breaks
        // these lookups.
        rule.onNodeWithText("Email").performTextInput("owner@lornefen.test")
        rule.onNodeWithText("Пароль").performTextInput("secret123")
        rule.onNodeWithText("Войти").performClick()
        assertEquals("owner@lornefen.test" to "secret123", submitted)

        // With isSubmitting set the button shows a different label and is disabled.
        state = AuthUiState.LoggedOut(isSubmitting = true)
        rule.onNodeWithText("Вход…").assertIsNotEnabled()
    }
}
