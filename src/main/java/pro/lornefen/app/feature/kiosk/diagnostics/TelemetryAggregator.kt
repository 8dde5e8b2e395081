/*
 * Turns stored kiosk events into a diagnostics summary for one time window. Events whose timestamp
 * fails to parse are dropped, and the rest are kept only if they fall in [from, to), then sorted
 * by time. Scan success and failure counts, nearest-rank latency percentiles and offline intervals
 * all come from that single sorted list. diagnosticsWindow builds the window that aggregate
 * expects, so the caller computes the window first and passes it in.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import pro.lornefen.app.data.model.kiosk.StoredEvent

// Категории «сбоя билета»: событие попытки скана, окончившееся НЕ
// успешным consume. Знаменатель уровня успеха = consume + эти пять.
private val FAILURE_TYPES = setOf(
    "scan_expired", "scan_invalid", "scan_not_found",
    "scan_no_open_shift", "scan_queue_write_failed",
)

// Чистая функция-агрегатор: события + окно → сводка. Никакого Android /
// Clock внутри (окно приходит извне).
fun aggregate(
    events: List<StoredEvent>,
    from: Instant,
    to: Instant,
): DiagnosticsSummary {
    // Битый atIso вместо краша на всём экране: пропускаем событие.
    val inWindow = events
        .mapNotNull { event ->
            runCatching { Instant.parse(event.atIso) }.getOrNull()
                ?.let { at -> event to at }
        }
        .filter { (_, at) -> at >= from && at < to }
        .sortedBy { (_, at) -> at }

    val okScans = inWindow.count { (event, _) -> event.type == "scan_ok" }
    val failures = inWindow.filter { (event, _) -> event.type in FAILURE_TYPES }
    // Offline-queued scans are left out of this total, so successRate reflects only consume
    // outcomes; for example, 8 scan_ok and 2 failures give 10 attempts and a rate of 0.8.
    val attemptEnded = okScans + failures.size
    val offlineQueued = inWindow.count { (event, _) ->
        event.type == "scan_queued_offline"
    }

    // Латентность — только из scan_ok с целочисленным latencyMs:
    // события без поля не влезают в перцентили.
    val latencies = inWindow
        .filter { (event, _) -> event.type == "scan_ok" }
        .mapNotNull { (event, _) ->
            event.data["latencyMs"]?.jsonPrimitive?.intOrNull
        }
        .sorted()

    // offlineIntervals depends on inWindow already being sorted by time; an interval still open at
    // the end is closed at the window end `to`.
    val intervals = offlineIntervals(inWindow, to)

    return DiagnosticsSummary(
        totalScans = attemptEnded,
        successRate = if (attemptEnded == 0) 0.0 else okScans.toDouble() / attemptEnded,
        failuresByType = failures.groupingBy { (event, _) -> event.type }.eachCount(),
        latencyP50 = percentile(latencies, 0.5),
        latencyP95 = percentile(latencies, 0.95),
        offlineIntervals = intervals,
        offlineTotalMinutes = intervals.sumOf { interval -> interval.minutes },
        queuedOffline = offlineQueued,
    )
}

private fun offlineIntervals(
    events: List<Pair<StoredEvent, Instant>>,
    now: Instant,
): List<OfflineInterval> {
    val result = mutableListOf<OfflineInterval>()
    var openedAt: Instant? = null
    // A repeated net_offline while already offline keeps the first start, and a net_online with no
    // open interval is ignored, as happens when the outage began before the window.
    for ((event, at) in events) {
        when (event.type) {
            "net_offline" -> if (openedAt == null) openedAt = at
            "net_online" -> {
                val start = openedAt
                if (start != null) {
                    // toMinutes truncates, so a 90-second outage counts as 1 minute and a
                    // 50-second one as 0.
                    result += OfflineInterval(
                        fromIso = start.toString(),
                        toIso = at.toString(),
                        minutes = Duration.between(start, at).toMinutes(),
                    )
                    openedAt = null
                }
            }
        }
    }
    // Незакрытый интервал — «едет к концу окна», toIso = null.
    openedAt?.let { start ->
        result += OfflineInterval(
            fromIso = start.toString(),
            toIso = null,
            minutes = Duration.between(start, now).toMinutes(),
        )
    }
    return result
}

// Nearest-rank перцентиль по отсортированной выборке.
private fun percentile(sortedAscending: List<Int>, p: Double): Int? {
    if (sortedAscending.isEmpty()) return null
    // Example with 10 samples: p=0.5 gives ceil(5.0)=5, the 5th smallest, and p=0.95 gives
    // ceil(9.5)=10, the largest; coerceIn keeps p=0 at rank 1.
    val rank = kotlin.math.ceil(p * sortedAscending.size).toInt()
        .coerceIn(1, sortedAscending.size)
    return sortedAscending[rank - 1]
}

// Окно периода для экрана Диагностики. Дни — начало UTC-суток.
fun diagnosticsWindow(
    period: DiagnosticsPeriod,
    clock: Clock,
): Pair<Instant, Instant> {
    val to = Instant.now(clock)
    // The start of today is always taken in UTC, whatever zone the clock has. Subtracting 6 days
    // therefore makes LAST_7_DAYS cover today plus the six previous full UTC days.
    val todayStart = java.time.LocalDate.now(clock.withZone(java.time.ZoneOffset.UTC))
        .atStartOfDay(java.time.ZoneOffset.UTC)
        .toInstant()
    val from = when (period) {
        DiagnosticsPeriod.TODAY -> todayStart
        DiagnosticsPeriod.LAST_7_DAYS -> todayStart.minus(Duration.ofDays(6))
    }
    return from to to
}
