package pro.lornefen.app.feature.kiosk

import android.Manifest
import android.util.Base64
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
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
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class KioskScaffoldTest {
    @get:Rule val rule = createComposeRule()
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val app = ApplicationProvider.getApplicationContext<LorneFenApp>()
    private val kiosk = AuthUiState.LoggedIn(
        "Киоск", "kiosk@lornefen.test", "Кофейня на Лесной", listOf(AppView.KIOSK), AppView.KIOSK,
        useLiveAPI = true, isKiosk = true,
    )

    @After fun tearDown() = server.close()

    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalAppContainer provides app.container) { KioskScaffold(kiosk, {}, {}, "", false) }
    }

    private fun sent(type: String) = app.container.telemetryLog.all().any { it.type == type && it.sent }

    @Test
    fun kioskScreenRunsTheLoopAndEndsInTheErrorStateWithoutACamera() {
        app.container.signIn("kiosk@lornefen.test")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        show()

        rule.onNodeWithText("Кофейня на Лесной").assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Повторить").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { sent("app_start") && sent("heartbeat") }
        assertEquals(true, app.container.telemetryLog.all().any { it.type == "camera_error" })
    }

    @Test
    fun scansQueuedWhileOfflineAreSentByTheLoopOrNeedAttention() {
        val pass = app.container.employeePass()
        val inner = """{"profileId":"p0","orgMembershipId":"m0","timestamp":${Instant.now().epochSecond}}"""
        val forged = Base64.encodeToString("""{"data":${JsonPrimitive(inner)}}""".toByteArray(), Base64.NO_WRAP)
        // A container whose network was built while the server could not be reached.
        System.setProperty("lornefen.baseUrl", "http://127.0.0.1:1/")
        val offline = kioskViewModel(AppContainer(app))
        System.setProperty("lornefen.baseUrl", server.baseUrl)
        offline.onScanned(pass)
        offline.await { it.outcome as? KioskOutcome.Queued }
        offline.onScanned(forged)
        offline.await { it.queueSize.takeIf { n -> n == 2 } }

        show()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("1 отметок требуют внимания", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0, app.container.scanQueue.size())
        assertEquals(AttentionKind.UNDELIVERED, app.container.attentionLog.all().single().kind)
        assertEquals(true, sent("scan_queued_offline") && sent("queue_drained"))
    }
}
