/*
 * Drives SessionViewModel through its states against a StubServer, using the application's
 * container so the token store and prefs it writes can be checked. The await helper pumps the main
 * looper until the state has the wanted type and, for LoggedOut, is no longer submitting.
 * loggedInOwner steps through LoggedOut, login, ChoosingOrg and OfferBiometric, then declines the
 * offer. The tests cover choosing an organization, login error messages, restoring a stored
 * session behind a biometric lock, and switching only to views the login granted.
 */
package pro.lornefen.app.session

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SessionViewModelTest {
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val container = ApplicationProvider.getApplicationContext<LorneFenApp>().container

    @After
    fun stop() {
        server.close()
        System.clearProperty("lornefen.baseUrl")
    }

    private fun newVm() = SessionViewModel.factory(container).create(SessionViewModel::class.java, MutableCreationExtras())

    /** Runs the main looper until the state is a settled T (network answers arrive on other threads). */
    private inline fun <reified T : AuthUiState> SessionViewModel.await(): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val s = state.value
            // A LoggedOut that is still submitting is a passing state rather than the settled
            // answer, so the loop keeps waiting.
            if (s is T && (s as? AuthUiState.LoggedOut)?.isSubmitting != true) return s
            Thread.sleep(10)
        }
        throw AssertionError("expected ${T::class.simpleName}, got ${state.value}")
    }

    private fun loggedInOwner(): SessionViewModel = newVm().apply {
        await<AuthUiState.LoggedOut>()
        // The email has spaces around it and login is still expected to reach ChoosingOrg.
        login(" owner@lornefen.test ", "secret123")
        val choosing = await<AuthUiState.ChoosingOrg>()
        assertEquals(2, choosing.memberships.size)
        // The second membership is chosen; the tests then expect that bakery's organization id in
        // the token store.
        selectOrg(choosing.memberships[1])
        await<AuthUiState.OfferBiometric>()
        declineBiometricOffer()
    }

    @Test
    fun loginPicksOrgAndReachesLoggedIn() {
        val state = loggedInOwner().await<AuthUiState.LoggedIn>()
        assertEquals("Пекарня «Фен»", state.organizationName)
        assertEquals("org-bakery", container.tokenStore.organizationId)
        assertEquals("Анна Лорн", state.displayName)
        assertTrue(state.canCreateCashflow)
    }

    @Test
    fun loginFailuresShowTheirMessages() {
        val vm = newVm()
        vm.login("owner@lornefen.test", "wrong-password")
        assertEquals("Неверный email или пароль", vm.await<AuthUiState.LoggedOut>().errorMessage)
        // Closing the server turns the next login into a connection failure, which has its own
        // message.
        server.close()
        vm.login("owner@lornefen.test", "secret123")
        assertEquals("Нет соединения с сервером", vm.await<AuthUiState.LoggedOut>().errorMessage)
    }

    @Test
    fun restoreWithStoredTokensLocksAndCountsFailures() {
        loggedInOwner().await<AuthUiState.LoggedIn>()
        // With biometrics enabled, a new session that finds stored tokens must start Locked.
        container.prefs.biometricEnabled = true
        // A restore cancelled in flight keeps the stored session.
        val store = ViewModelStore()
        // This view model is cleared at once, cancelling its restore; idling the looper lets that
        // cancellation run before the next view model is built, which must still find the stored
        // session.
        ViewModelProvider(store, SessionViewModel.factory(container))[SessionViewModel::class.java]
        store.clear()
        shadowOf(Looper.getMainLooper()).idle()

        val vm = newVm()
        assertEquals(0, vm.await<AuthUiState.Locked>().failCount)
        vm.onBiometricError()
        vm.onBiometricError()
        // Each biometric error adds one to failCount, and a success then unlocks straight into
        // LoggedIn.
        assertEquals(2, vm.await<AuthUiState.Locked>().failCount)
        vm.onBiometricSuccess()
        assertEquals("Анна Лорн", vm.await<AuthUiState.LoggedIn>().displayName)
    }

    @Test
    fun switchViewOnlyToAvailableViews() {
        val vm = loggedInOwner()
        val state = vm.await<AuthUiState.LoggedIn>()
        assertTrue(AppView.CASHFLOW in state.availableViews && AppView.KIOSK !in state.availableViews)
        // KIOSK is not among this account's views, so the request leaves the state exactly as it
        // was.
        vm.switchView(AppView.KIOSK)
        assertEquals(state, vm.state.value)
        vm.switchView(AppView.CASHFLOW)
        assertEquals(AppView.CASHFLOW, vm.await<AuthUiState.LoggedIn>().selectedView)
        // The accepted switch is also saved to prefs.
        assertEquals(AppView.CASHFLOW, container.prefs.selectedView)
    }
}
