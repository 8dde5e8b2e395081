/*
 * Feeds aggregate lists of StoredEvent stamped at whole minutes after midnight UTC on a fixed day
 * and checks the figures it derives: scan counts, success rate, failures by type, latency
 * percentiles and offline intervals. It also checks that diagnosticsWindow starts the TODAY period
 * at the UTC day, whatever the clock's zone.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.data.model.kiosk.StoredEvent

@RunWith(RobolectricTestRunner::class)
class TelemetryAggregatorTest {
    private val from = Instant.parse("2025-03-10T00:00:00Z")
    private fun event(minute: Long, type: String, latencyMs: Int? = null) = StoredEvent(
        "$type-$minute", type, from.plusSeconds(minute * 60).toString(),
        JsonObject(latencyMs?.let { mapOf("latencyMs" to JsonPrimitive(it)) } ?: emptyMap()),
    )

    @Test
    fun successRateCountsFinishedAttemptsAndPercentilesTakeTheNearestRank() {
        // There are nine timed scan_ok events at 100 to 900 ms, one scan_expired, one
        // scan_queued_offline and one untimed scan_ok. The queued scan is counted apart and not as
        // finished, which leaves 11 scans with 10 successes.
        val events = (1..9).map { event(it.toLong(), "scan_ok", it * 100) } +
            event(10, "scan_expired") + event(11, "scan_queued_offline") + event(12, "scan_ok")
        val s = aggregate(events, from, from.plusSeconds(3600))
        assertEquals(11, s.totalScans)
        assertEquals(10.0 / 11, s.successRate, 1e-9)
        assertEquals(mapOf("scan_expired" to 1), s.failuresByType)
        // By nearest rank over the nine latencies, p50 is the 5th value (500 ms) and p95 is the
        // 9th (900 ms).
        assertEquals(500 to 900, s.latencyP50 to s.latencyP95)
        assertEquals(1, s.queuedOffline)
    }

    @Test
    fun offlineIntervalsCloseOnNetOnlineAndAnOpenOneRunsToTheWindowEnd() {
        // A repeated net_offline does not restart an open interval and a repeated net_online is
        // ignored, so minutes 10 to 40 make 30. The interval opened at 50 has no end and runs to
        // the window end at 60, giving 10; the event at 70 lies outside the window.
        val events = listOf(
            event(10, "net_offline"), event(15, "net_offline"), event(40, "net_online"),
            event(45, "net_online"), event(50, "net_offline"), event(70, "net_offline"),
        )
        val s = aggregate(events, from, from.plusSeconds(60 * 60))
        assertEquals(
            listOf(
                OfflineInterval(from.plusSeconds(600).toString(), from.plusSeconds(2400).toString(), 30),
                OfflineInterval(from.plusSeconds(3000).toString(), null, 10),
            ),
            s.offlineIntervals,
        )
        // 30 plus 10 gives 40 offline minutes.
        assertEquals(40L, s.offlineTotalMinutes)
    }

    @Test
    fun todayStartsAtTheUtcDayWhenTheLocalDateIsAlreadyTheNext() {
        val now = Instant.parse("2025-03-10T21:30:00Z")
        // 21:30 UTC is already 00:30 on the next day in Moscow, yet the window still starts at
        // 00:00 UTC on the 10th and ends at now.
        val window = diagnosticsWindow(DiagnosticsPeriod.TODAY, Clock.fixed(now, ZoneId.of("Europe/Moscow")))
        assertEquals(from to now, window)
    }
}
