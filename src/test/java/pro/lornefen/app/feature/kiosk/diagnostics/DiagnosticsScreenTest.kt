/*
 * Runs DiagnosticsScreen in Robolectric on a 2000dp-tall screen, with the app container supplied
 * through LocalAppContainer. One test seeds an attention item and resolves it from the screen,
 * expecting both the row and the log entry to go. The other sets a device name and records one
 * scan_ok event, then sends the report. It follows the share chooser's stream Uri back to the file
 * written under the cache directory's kiosk-reports folder.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.model.kiosk.AttentionItem
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.app.navigation.LocalAppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DiagnosticsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<LorneFenApp>()

    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalAppContainer provides app.container) { DiagnosticsScreen(onClose = {}) }
    }

    @Test
    fun resolvedAttentionItemLeavesTheList() {
        app.container.attentionLog.add(
            AttentionItem("a1", AttentionKind.UNDELIVERED, "p1", "Иван Петров", 0L, atIso = Instant.now().toString()),
        )
        show()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Иван Петров").fetchSemanticsNodes().isNotEmpty() }
        // The row must appear before the resolve button is clicked and must be gone afterwards.
        rule.onNodeWithText("Разобрано").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Иван Петров").fetchSemanticsNodes().isEmpty() }
        // The count checks that the removal reached the attention log itself, not only the list on
        // screen.
        assertEquals(0, app.container.attentionLog.count())
    }

    @Test
    fun reportWithTheFiguresGoesToTheShareChooser() {
        app.container.deviceIdentity.setDeviceName("Касса 2")
        app.container.telemetryLog.record("scan_ok", JsonObject(mapOf("latencyMs" to JsonPrimitive(120))))
        show()
        // With one successful scan the success rate reads 100%, which shows the figures have
        // loaded before the report is sent.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("100%").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Отправить отчёт").performClick()
        rule.waitForIdle()

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent as EXTRA_INTENT; the last path segment of that
        // intent's EXTRA_STREAM Uri is the report's file name under cacheDir/kiosk-reports.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val text = File(File(app.cacheDir, "kiosk-reports"), uri.lastPathSegment!!).readText()
        // The report must carry the device name, a scan total of 1 and 120 ms as the median. The
        // whole text is the failure message, so a mismatch shows what was actually written.
        assertTrue(text, "Устройство: Касса 2" in text && "Всего сканов: 1" in text && "Медиана ответа сервера: 120 мс" in text)
    }
}
