/*
 * Builds a DiagnosticsViewModel over a real JsonlTelemetryLog whose clock is moved back before
 * each record, so each event carries a chosen time relative to a fixed noon. The view model's own
 * clock is that same noon, and it runs on an Unconfined dispatcher. Its state can therefore be
 * read right after construction and after setPeriod, with no waiting.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.LorneFenApp
import pro.lornefen.app.data.kiosk.JsonlTelemetryLog

@RunWith(RobolectricTestRunner::class)
class DiagnosticsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<LorneFenApp>()

    @Test
    fun periodsShowFiguresFromRecordedEvents() {
        val noon = Instant.parse("2025-03-10T12:00:00Z")
        var at = noon
        // The log's clock reads at on every record, and record() rewinds at to the event's hour
        // before writing.
        val log = JsonlTelemetryLog(File(app.filesDir, "events.jsonl"), { Clock.fixed(at, ZoneOffset.UTC) })
        fun record(hoursAgo: Long, type: String, latencyMs: Int? = null) {
            at = noon.minusSeconds(hoursAgo * 3600)
            log.record(type, JsonObject(latencyMs?.let { mapOf("latencyMs" to JsonPrimitive(it)) } ?: emptyMap()))
        }
        record(72, "scan_ok", 900)
        record(3, "net_offline")
        record(2, "net_online")
        record(1, "scan_ok", 100)
        record(1, "scan_not_found")
        val vm = DiagnosticsViewModel(
            log, app.container.scanQueue, app.container.attentionLog, { 60_000 }, Clock.fixed(noon, ZoneOffset.UTC),
            Dispatchers.Unconfined,
        )

        val today = vm.state.value
        // Today holds only the two events from one hour ago, not the 72-hour-old scan. One scan_ok
        // and one scan_not_found give a rate of 0.5, and net_offline at 3 h followed by net_online
        // at 2 h makes 60 offline minutes.
        assertEquals(2 to 0.5, today.summary.totalScans to today.summary.successRate)
        assertEquals(mapOf("scan_not_found" to 1), today.summary.failuresByType)
        assertEquals(100 to 60L, today.summary.latencyP95 to today.summary.offlineTotalMinutes)
        // Recent events are listed newest first, so the last one recorded, scan_not_found, leads.
        assertEquals("scan_not_found", today.recentEvents.first().type)

        vm.setPeriod(DiagnosticsPeriod.LAST_7_DAYS)
        val week = vm.state.value.summary
        // Seven days also take in the 72-hour-old scan, so the total becomes 3 and its 900 ms
        // becomes the 95th-percentile latency.
        assertEquals(3 to 900, week.totalScans to week.latencyP95)
    }
}
