/*
 * Tests the kiosk scaffold with the app's real container against a stub server. A long press near
 * the top-right corner opens a hidden panel with the kiosk name and diagnostics, scans go through
 * KioskViewModel, and an idle timer dims the window. The rename test checks that the saved name is
 * sent with the next scan to a separate mock server. Another test checks that each scan shows its
 * own outcome and that diagnostics are read again on each opening. The last test checks dimming
 * and waking.
 */
package pro.lornefen.app.feature.kiosk

import android.os.Build
import android.util.Base64
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState
import pro.lornefen.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class KioskPanelTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = StubServer.start(port = 0).also { System.setProperty("lornefen.baseUrl", it.baseUrl) }
    private val app = ApplicationProvider.getApplicationContext<LorneFenApp>()
    /**
     * A logged-in kiosk state with KIOSK as its only view and its current view.
     */
    private val kiosk = AuthUiState.LoggedIn(
        "Киоск", "kiosk@lornefen.test", "Кофейня на Лесной", listOf(AppView.KIOSK), AppView.KIOSK,
        useLiveAPI = true, isKiosk = true,
    )

    @After fun tearDown() = server.close()

    private fun show() {
        // The container is signed in as the kiosk before the scaffold is composed.
        app.container.signIn("kiosk@lornefen.test")
        rule.setContent {
            CompositionLocalProvider(LocalAppContainer provides app.container) {
                KioskScaffold(kiosk, {}, {}, "Версия 0.6.1 — актуальная", false)
            }
        }
    }

    @Test
    fun renamedKioskIsSentWithTheNextScan() {
        show()
        // A drag away from the corner must not open the panel; only a hold does.
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { down(topRight + Offset(-20f, 20f)); moveTo(center); up() }
        rule.onNodeWithText("Имя киоска").assertDoesNotExist()
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { down(topRight + Offset(-20f, 20f)) }
        // The finger stays down for 5.1 s of Compose clock before release, which opens the panel.
        rule.mainClock.advanceTimeBy(5_100)
        rule.onAllNodes(isRoot()).onFirst().performTouchInput { up() }
        rule.onNodeWithText("Имя киоска").performClick()
        // The field starts with the device model; the padded name is saved trimmed as "Касса 2",
        // as the wait below checks.
        rule.onNode(hasSetTextAction()).assertTextContains(Build.MODEL).performTextReplacement("  Касса 2 ")
        rule.onNodeWithText("Сохранить").performClick()
        rule.waitUntil(5_000) { app.container.deviceIdentity.deviceName() == "Касса 2" }

        MockWebServer().use { api ->
            api.enqueue(MockResponse().setBody("""{"success":true,"data":{"action":"clock_in","attendanceId":"a1","time":"10:00"}}"""))
            // The base URL property is switched to the mock server before a new AppContainer is
            // built below.
            System.setProperty("lornefen.baseUrl", api.url("/").toString())
            // The pass is JSON with a profile, a membership and the current epoch second. It is
            // embedded as a string under "data", then Base64 encoded without line breaks.
            val inner = """{"profileId":"p0","orgMembershipId":"m0","timestamp":${Instant.now().epochSecond}}"""
            val vm = kioskViewModel(AppContainer(app))
            vm.onScanned(Base64.encodeToString("""{"data":${JsonPrimitive(inner)}}""".toByteArray(), Base64.NO_WRAP))
            await { vm.state.value.outcome as? KioskOutcome.Opened }
            // The request the mock server received must carry the new device name.
            assertTrue(api.takeRequest().body.readUtf8().contains("\"deviceName\":\"Касса 2\""))
        }
    }

    @Test
    fun nextScanAfterAReportShowsItsOwnOutcomeAndDiagnosticsAreReadOnEachOpening() {
        val pass = app.container.employeePass()
        show()
        fun openDiagnostics() {
            rule.onAllNodes(isRoot()).onFirst().performTouchInput { down(topRight + Offset(-20f, 20f)) }
            rule.mainClock.advanceTimeBy(5_100)
            rule.onAllNodes(isRoot()).onFirst().performTouchInput { up() }
            rule.onNodeWithText("Диагностика").performClick()
        }
        openDiagnostics()
        // Before any scan, the diagnostics read 0%.
        rule.onNodeWithText("0%").assertExists()
        rule.onNodeWithContentDescription("Назад").performClick()

        // Taken from the activity's store; scanning through it changes the screen, as the wait
        // below shows.
        val vm = ViewModelProvider(rule.activity)[KioskViewModel::class.java]
        vm.onScanned(pass)
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Смена открыта").fetchSemanticsNodes().isNotEmpty() }
        // Reporting the opening as a mistake shows the acknowledgement.
        rule.onNodeWithText("Это ошибка").performClick()
        rule.onNodeWithText("Записали, менеджер разберётся").assertExists()
        // A string that is not a pass must end in a Rejected outcome rather than keep the earlier
        // report's message.
        vm.onScanned("not a pass")
        await { vm.state.value.outcome as? KioskOutcome.Rejected }
        rule.onNodeWithText("Это не код LorneFen").assertExists()
        rule.onNodeWithText("Понятно").performClick()

        openDiagnostics()
        // After the scans the panel shows 50%, so the figure is read anew on this opening.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("50%").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun dimsWhenIdleAndWakesOnATap() {
        show()
        // Past the idle delay, the window brightness drops to the dim level. A tap sets it back to
        // BRIGHTNESS_OVERRIDE_NONE, which hands brightness back to the system setting.
        rule.mainClock.advanceTimeBy(KIOSK_DIM_AFTER_MS + 1_000)
        assertEquals(KIOSK_DIM_BRIGHTNESS, rule.activity.window.attributes.screenBrightness)
        rule.onRoot().performClick()
        rule.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, rule.activity.window.attributes.screenBrightness)
    }
}
