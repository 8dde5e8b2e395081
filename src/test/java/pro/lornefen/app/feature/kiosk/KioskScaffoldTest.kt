/*
 * Drives KioskScaffold under Robolectric against a StubServer on a free port, whose address
 * reaches the app through the lornefen.baseUrl system property. A kiosk account logs in through
 * SessionViewModel the same way the app does, and the scaffold is then composed with the app
 * container supplied through LocalAppContainer. One test checks that the scan loop starts and,
 * with no real camera, ends in the error state while app_start and heartbeat telemetry are sent.
 * The other queues scans on an offline container and expects the loop to drain the queue, moving
 * the scan that cannot be delivered into the attention log.
 */
package pro.lornefen.app.feature.kiosk

import android.Manifest
import android.util.Base64
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.app.session.SessionViewModel
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class KioskScaffoldTest {
    @get:Rule val rule = createComposeRule()
    /**
     * The property is set while the field initialises, before the test body runs, and tearDown
     * clears it so that later tests do not read a closed server's address.
     */
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val app = ApplicationProvider.getApplicationContext<LorneFenApp>()

    @After fun tearDown() {
        server.close()
        System.clearProperty("lornefen.baseUrl")
    }

    /** A kiosk account's login through the session, as the app does it. */
    private fun kioskLogin(): AuthUiState.LoggedIn {
        val session = SessionViewModel.factory(app.container).create(SessionViewModel::class.java, MutableCreationExtras())
        // Login is issued only after the session has left Loading.
        await { session.state.value.takeIf { it != AuthUiState.Loading } }
        session.login("kiosk@lornefen.test", "secret123")
        return await { session.state.value as? AuthUiState.LoggedIn }
    }

    private fun show(state: AuthUiState.LoggedIn) = rule.setContent {
        CompositionLocalProvider(LocalAppContainer provides app.container) { KioskScaffold(state, {}, {}, "", false) }
    }

    /**
     * This is true only once an event of this type has been recorded and also marked sent; being
     * recorded alone is not enough.
     */
    private fun sent(type: String) = app.container.telemetryLog.all().any { it.type == type && it.sent }

    @Test
    fun kioskScreenRunsTheLoopAndEndsInTheErrorStateWithoutACamera() {
        val kiosk = kioskLogin()
        assertEquals(listOf(AppView.KIOSK) to AppView.KIOSK, kiosk.availableViews to kiosk.selectedView)
        // The camera permission is granted, so any failure comes from the camera itself and is
        // logged as camera_error.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show(kiosk)

        rule.onNodeWithText(kiosk.organizationName!!).assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Повторить").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { sent("app_start") && sent("heartbeat") }
        assertEquals(true, app.container.telemetryLog.all().any { it.type == "camera_error" })
    }

    @Test
    fun scansQueuedWhileOfflineAreSentByTheLoopOrNeedAttention() {
        val pass = app.container.employeePass()
        val inner = """{"profileId":"p0","orgMembershipId":"m0","timestamp":${Instant.now().epochSecond}}"""
        // Wraps a payload the server never issued in the same data-field shape as a pass, so
        // delivering it later fails. JsonPrimitive quotes and escapes the inner JSON as a string.
        val forged = Base64.encodeToString("""{"data":${JsonPrimitive(inner)}}""".toByteArray(), Base64.NO_WRAP)
        // A container whose network was built while the server could not be reached.
        System.setProperty("lornefen.baseUrl", "http://127.0.0.1:1/")
        // This container reads the unreachable address while it is built. The property is restored
        // on the next line, so only this container stays offline and the kiosk logged in later
        // talks to the stub server.
        val offline = kioskViewModel(AppContainer(app))
        System.setProperty("lornefen.baseUrl", server.baseUrl)
        offline.onScanned(pass)
        await { offline.state.value.outcome as? KioskOutcome.Queued }
        offline.onScanned(forged)
        // Waits until both scans are queued: the real pass and the forged one.
        await { offline.state.value.queueSize.takeIf { it == 2 } }

        show(kioskLogin())
        // When the loop drains the queue, the real pass is delivered and the forged one becomes a
        // single attention item, which the screen's counter then shows.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1 отметок требуют внимания", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The queue must end empty; the undeliverable scan moves to the attention log rather than
        // staying queued.
        assertEquals(0, app.container.scanQueue.size())
        assertEquals(AttentionKind.UNDELIVERED, app.container.attentionLog.all().single().kind)
        assertEquals(true, sent("scan_queued_offline") && sent("queue_drained"))
    }
}
