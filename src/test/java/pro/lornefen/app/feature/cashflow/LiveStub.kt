package pro.lornefen.app.feature.cashflow

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.stubs.StubServer

/** An AppContainer on the live API, pointed at [server] and signed in as the owner (org-cafe). */
fun liveContainer(server: StubServer): AppContainer {
    System.setProperty("lornefen.baseUrl", server.baseUrl)
    val container = AppContainer(ApplicationProvider.getApplicationContext())
    container.useLiveAPI = true
    val session = runBlocking { container.authService().login("owner@lornefen.test", "secret123") }
    container.tokenStore.accessToken = session.accessToken
    container.tokenStore.refreshToken = session.refreshToken
    container.tokenStore.organizationId = session.memberships.first().organizationId
    return container
}

/** The view model the app's [factory] builds. */
inline fun <reified T : ViewModel> build(factory: ViewModelProvider.Factory): T =
    ViewModelProvider(ViewModelStore(), factory)[T::class.java]

/** Runs the main looper until [done] holds (network answers and delays land there). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** As [awaitMain], composing a frame each turn so effects of the state run too. */
fun ComposeContentTestRule.awaitFrames(done: () -> Boolean) = awaitMain { mainClock.advanceTimeByFrame(); done() }

/** Full cashflow rights, as the owner has. */
val ownerPerms = CashflowPermissions(true, true, true, true, true, true)
