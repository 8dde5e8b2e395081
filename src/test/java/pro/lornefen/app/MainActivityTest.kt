/*
 * Drives the real launcher activity under Robolectric through login, role-based start views,
 * relaunch with a biometric lock, logout and token expiry. All network calls go to a local stub
 * server started once for the class. The helpers turn the asynchronous UI into polling: await
 * pumps the main looper until a condition holds, while login, click and declineOffer act on nodes
 * found by their visible text. The tests also reach into the app's container and the activity's
 * SessionViewModel to set state directly and to assert on the session.
 */
package pro.lornefen.app

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.app.session.SessionViewModel
import pro.lornefen.stubs.StubServer

/** The whole app from its launcher activity against the stub API server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = (rule.activity.application as LorneFenApp).container
    /**
     * The view model is looked up afresh each time, so after the store is cleared and the activity
     * recreated, this returns the new one.
     */
    private val session get() = ViewModelProvider(rule.activity)[SessionViewModel::class.java]

    /** Runs the main looper until [done] (answers arrive on other threads). */
    private fun await(what: String, done: () -> Boolean) {
        // At most 600 rounds, each with 10 ms of looper time and a 10 ms real sleep, give a
        // condition about 6 s of simulated main-thread time. After that the test fails and reports
        // the current session state.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("$what never came; state ${session.state.value}")
    }

    private fun awaitText(text: String) =
        await("«$text»") { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        // The text must match in full and the node must be clickable, so plain labels with the
        // same words are skipped. The first match is taken.
        val node = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        runCatching { node.performScrollTo() } // only where it stands in a scrolling list
        node.performClick()
    }

    private fun login(email: String) {
        awaitText("Войти")
        // Relies on the login form's text fields coming in email, then password order.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("secret123")
        click("Войти")
    }

    /** Declines the biometric offer that follows a first login (Robolectric reports biometrics available). */
    private fun declineOffer() {
        awaitText("Подключить биометрию")
        click("Позже")
    }

    @Test
    fun eachSeededUserReachesItsDefaultView() {
        login("employee@lornefen.test")
        declineOffer()
        awaitText("Здравствуйте")
        assertEquals(AppView.EMPLOYEE, (session.state.value as AuthUiState.LoggedIn).selectedView)

        session.logout() // the offer was declined once, so it does not come again
        login("manager@lornefen.test")
        awaitText("Куда ушли деньги")

        session.logout()
        login("owner@lornefen.test")
        awaitText("Пекарня «Фен»")
        click("Пекарня «Фен»")
        awaitText("Куда ушли деньги")

        session.logout()
        login("kiosk@lornefen.test")
        awaitText("Разрешить") // the kiosk's scanner asks for the camera
        assertTrue((session.state.value as AuthUiState.LoggedIn).isKiosk)
    }

    @Test
    fun secondStartRestoresAndLocksWhenBiometricsAreOn() {
        login("manager@lornefen.test")
        declineOffer()
        awaitText("Куда ушли деньги")
        // Written straight to preferences so the next start finds biometrics on without going
        // through the offer.
        container.prefs.biometricEnabled = true

        // A new start: the session's view model is made anew from what the container stored.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        // The restored session must come up Locked rather than LoggedIn. The success callback is
        // then called directly to unlock it.
        await("the lock") { session.state.value is AuthUiState.Locked }
        session.onBiometricSuccess()
        awaitText("Куда ушли деньги")
    }

    @Test
    fun logoutFromSettingsReturnsToLogin() {
        login("manager@lornefen.test")
        declineOffer()
        awaitText("Куда ушли деньги")
        click("Ещё")
        click("Выйти")
        awaitText("Пароль")
        assertTrue(session.state.value is AuthUiState.LoggedOut)
    }

    @Test
    fun expiredSessionThatCannotRefreshLogsOutButKioskStays() {
        login("kiosk@lornefen.test")
        awaitText("Разрешить")
        expireTokensAndCallTheServer()
        // The kiosk keeps its session even with both tokens unusable.
        assertTrue(session.state.value is AuthUiState.LoggedIn)

        session.logout()
        login("manager@lornefen.test")
        declineOffer()
        awaitText("Куда ушли деньги")
        // The same expiry sends a regular user back to the login form.
        expireTokensAndCallTheServer()
        awaitText("Пароль")
    }

    private fun expireTokensAndCallTheServer() {
        // Replaces both tokens, then makes one authenticated call and ignores its failure. The
        // callers check how the session reacted.
        container.tokenStore.accessToken = "expired"
        container.tokenStore.refreshToken = "revoked"
        runCatching { runBlocking { container.permissionsService().fetchPermissions() } }
        // Gives the main thread time to apply any session change triggered by the failed call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    companion object {
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the server take any free port. Its URL is set as a property before any
            // activity in the class is launched.
            server = StubServer.start(port = 0)
            System.setProperty("lornefen.baseUrl", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.close()
            System.clearProperty("lornefen.baseUrl")
        }
    }
}
