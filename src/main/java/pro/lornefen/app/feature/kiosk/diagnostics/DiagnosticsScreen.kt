/*
 * Renders the kiosk diagnostics screen from a view model's state and builds a plain-text report
 * that can be shared from it. DiagnosticsScreen collects the view model's state with lifecycle
 * awareness and lays everything out as rows of one LazyColumn. A display zone, computed once per
 * app container, goes to every time-formatting call, so the screen and the report show the same
 * local times. The send button in QueueCard starts a coroutine that snapshots the state and builds
 * the report text. It then writes the text to a cache file and opens a share chooser, in that
 * order, because the share intent needs the file's content URI.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import pro.lornefen.app.core.kiosk.kioskDisplayZone
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.theme.fmYellow
import pro.lornefen.app.data.model.kiosk.AttentionItem
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.app.data.model.kiosk.StoredEvent
import pro.lornefen.app.navigation.LocalAppContainer

/**
 * Day.month and time with no year, used by localTimeOf for events, attention items and offline
 * intervals. Instant.parse accepts only instants with an offset or a trailing Z, so a local
 * date-time string fails to parse and is shown unformatted.
 */
private val EVENT_TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM HH:mm:ss")

/** Русская подпись периода, единая для чипов и отчёта. */
fun diagnosticsPeriodLabel(period: DiagnosticsPeriod): String =
    when (period) {
        // The when has no else branch, so it must cover every DiagnosticsPeriod constant. A new
        // period will not compile until it gets a label here, while the chips pick it up through
        // entries.
        DiagnosticsPeriod.TODAY -> "Сегодня"
        DiagnosticsPeriod.LAST_7_DAYS -> "7 дней"
    }

/** Минуты → компактная строка: «12 мин» / «2 ч 05 мин». */
fun formatMinutesDuration(minutes: Long): String {
    // Negative input is clamped to zero, so it prints "0 мин" instead of a negative count.
    val safe = minutes.coerceAtLeast(0)
    val hours = safe / 60
    val rest = safe % 60
    // Example: 125 gives hours 2 and rest 5, so "2 ч 05 мин". 59 gives "59 мин". Minutes are
    // zero-padded only when hours are shown.
    return if (hours > 0) "%d ч %02d мин".format(hours, rest) else "%d мин".format(rest)
}

/**
 * Текстовый отчёт для передачи. Опирается только на поля [DiagnosticsSummary] и переданные
 * значения, без обращения к UI-стейту.
 *
 * Время офлайн-интервалов переводится в [offlineIntervalsZone].
 */
fun buildDiagnosticsReportText(
    generatedAt: Instant,
    deviceId: String,
    deviceName: String,
    period: DiagnosticsPeriod,
    summary: DiagnosticsSummary,
    queueSize: Int,
    attentionCount: Int,
    offlineIntervalsZone: ZoneId = ZoneId.systemDefault(),
): String = buildString {
    // Sections are appended in a fixed order, and the final trimEnd removes the trailing newline
    // left by the last appendLine.
    appendLine("LorneFen Kiosk — диагностика")
    // Instant.toString is ISO-8601 in UTC, so this label holds whatever offlineIntervalsZone is.
    // Only the offline interval times are converted to a zone.
    appendLine("Сформирован: $generatedAt (UTC)")
    appendLine("Устройство: $deviceName ($deviceId)")
    appendLine("Период: ${diagnosticsPeriodLabel(period)}")
    appendLine()
    appendLine("Всего сканов: ${summary.totalScans}")
    // successRate is treated as a fraction, so 0.934 prints "93.4%". Locale.US forces a dot as the
    // decimal separator whatever the device locale is.
    appendLine("Успешных: ${"%.1f".format(Locale.US, summary.successRate * 100)}%")
    appendLine("Принято офлайн: ${summary.queuedOffline}")
    // A null percentile, meaning there is no latency data for the period, prints a dash, the same
    // as LatencyCard.
    appendLine("Медиана ответа сервера: ${summary.latencyP50?.let { "$it мс" } ?: "—"}")
    appendLine("p95 ответа сервера: ${summary.latencyP95?.let { "$it мс" } ?: "—"}")
    appendLine("Очередь неотправленных отметок: $queueSize")
    appendLine("Требуют внимания: $attentionCount")
    appendLine()
    appendLine("Отказы по причинам:")
    // An empty failure map still gets an explicit "none" line, so the section never appears blank.
    if (summary.failuresByType.isEmpty()) {
        appendLine("  нет")
    } else {
        // Rows follow the map's own iteration order and show raw type keys. SummaryCard, by
        // contrast, sorts by count and uses kioskEventTypeLabel.
        summary.failuresByType.forEach { (type, count) ->
            appendLine("  $type: $count")
        }
    }
    appendLine()
    // The total comes from summary.offlineTotalMinutes, not from summing the intervals below.
    appendLine("Время без сети: ${formatMinutesDuration(summary.offlineTotalMinutes)}")
    if (summary.offlineIntervals.isEmpty()) {
        appendLine("  интервалов нет")
    } else {
        summary.offlineIntervals.forEach { interval ->
            val from = localTimeOf(interval.fromIso, offlineIntervalsZone)
            // An interval with a null toIso is still open and is written as ongoing. OfflineCard
            // shows an ellipsis in that case instead.
            val to = interval.toIso?.let { localTimeOf(it, offlineIntervalsZone) } ?: "продолжается"
            appendLine("  $from – $to (${formatMinutesDuration(interval.minutes)})")
        }
    }
}.trimEnd()

/**
 * Записывает текстовый отчёт во временный файл в кеше приложения и отдаёт content:// URI через
 * FileProvider.
 */
internal fun writeDiagnosticsReportFile(context: Context, text: String): Uri {
    // mkdirs is harmless when the directory already exists. Its result is not checked, so a
    // failure surfaces only when writeText throws.
    val dir = File(context.cacheDir, "kiosk-reports").apply { mkdirs() }
    // The millisecond timestamp gives each report its own file name. Two reports written in the
    // same millisecond would share a name, and the second would overwrite the first.
    val file = File(dir, "kiosk-diagnostics-${System.currentTimeMillis()}.txt")
    // Kotlin's writeText uses UTF-8 by default, which the Cyrillic report text needs. I/O
    // exceptions are not caught here and propagate to the caller's coroutine.
    file.writeText(text)
    // The authority is built from the package name and must match the FileProvider declared for
    // the app. getUriForFile throws IllegalArgumentException for a file outside that provider's
    // configured paths.
    return FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file,
    )
}

/**
 * ACTION_SEND с EXTRA_STREAM и FLAG_GRANT_READ_URI_PERMISSION, чтобы получатель мог прочитать
 * файл; FLAG_ACTIVITY_NEW_TASK — для запуска из контекста, который не является Activity.
 */
internal fun launchShareReportIntent(context: Context, uri: Uri) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // The chooser is the intent actually started, so it also needs FLAG_ACTIVITY_NEW_TASK when
    // context is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Отправить отчёт").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * viewModel returns the existing instance on recomposition, so the factory lambda, and the
 * appStartElapsedMs it captures, is used only when the view model is first created. Later default
 * values of that parameter do not reach it.
 */
@Composable
fun DiagnosticsScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    /**
     * [SystemClock.elapsedRealtime] момента старта приложения — чтобы показать uptime сессии.
     * По умолчанию `elapsedRealtime()` в момент открытия экрана — это даёт время с момента
     * открытия, а не с момента старта приложения.
     */
    appStartElapsedMs: Long = SystemClock.elapsedRealtime(),
    // elapsedRealtime() монотонно растёт, поэтому uptime = elapsedRealtime() - старт приложения.
    vm: DiagnosticsViewModel = viewModel(
        factory = DiagnosticsViewModel.factory(LocalAppContainer.current) {
            // The result is computed on every call, so it grows over time. Example: a start of
            // 10_000 and a current value of 130_000 give 120_000 ms, which QueueCard shows as "2
            // мин".
            SystemClock.elapsedRealtime() - appStartElapsedMs
        },
    ),
) {
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by vm.state.collectAsStateWithLifecycle()
    // This scope is tied to the composition, so leaving the screen cancels a report that is still
    // being built. displayZone, just below, is remembered per container and is not re-read from
    // prefs on recomposition.
    val scope = rememberCoroutineScope()

    // Зона, в которой на экране и в отчёте показывается время.
    val displayZone = remember(container) { kioskDisplayZone(container.prefs) }

    // Headers, cards, attention items and events are all items of this single LazyColumn, so
    // off-screen rows are not composed.
    GradientBackground(modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(top = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
                    }
                    Text("Диагностика", style = MaterialTheme.typography.headlineSmall)
                }
            }
            // Each chip is selected by comparing with state.period. A tap only calls vm.setPeriod,
            // and the new selection appears when the updated state flows back.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DiagnosticsPeriod.entries.forEach { p ->
                        FilterChip(
                            selected = state.period == p,
                            onClick = { vm.setPeriod(p) },
                            label = { Text(diagnosticsPeriodLabel(p)) },
                        )
                    }
                }
            }
            // The error appears as an extra row only when it is non-null. The cards below still
            // render whatever summary the state holds.
            state.error?.let {
                item { Text(it, color = fmRed, style = MaterialTheme.typography.bodyMedium) }
            }
            item { SummaryCard(state.summary) }
            item { LatencyCard(state.summary) }
            item { OfflineCard(state.summary, displayZone) }
            // QueueCard only invokes the callback, and all report work happens in the lambda
            // passed here.
            item {
                QueueCard(
                    state.queueSize, state.uptimeMs,
                    onSendReport = {
                        scope.launch {
                            // Captured first, so the period, summary, queue and attention count
                            // all come from one state snapshot even if state changes meanwhile.
                            val current = state
                            // The id is created on first use, and a blank name falls back to the
                            // device model.
                            val deviceId = container.deviceIdentity.deviceId()
                            // Both identity calls run inside the coroutine, before the text is
                            // built, so the report always carries the current id and name.
                            val deviceName = container.deviceIdentity.deviceName()
                            // Every value comes from the captured snapshot, and the zone is the
                            // one used on screen, so the report's times match the rows shown.
                            val text = buildDiagnosticsReportText(
                                generatedAt = Instant.now(),
                                deviceId = deviceId,
                                deviceName = deviceName,
                                period = current.period,
                                summary = current.summary,
                                queueSize = current.queueSize,
                                attentionCount = current.attentionItems.size,
                                offlineIntervalsZone = displayZone,
                            )
                            // No dispatcher switch happens here, so the file is written in the
                            // scope's own context. The write must finish first because the share
                            // intent needs its URI.
                            val uri = writeDiagnosticsReportFile(context, text)
                            // Any exception from writing the file or starting the chooser is not
                            // caught in this coroutine.
                            launchShareReportIntent(context, uri)
                        }
                    },
                )
            }
            // The section header and rows appear only when there is at least one item, so an empty
            // list leaves no stray heading.
            if (state.attentionItems.isNotEmpty()) {
                item {
                    Text(
                        "Требуют внимания",
                        style = MaterialTheme.typography.titleSmall,
                        color = fmTextSecondary,
                    )
                }
                // Keying by id keeps rows stable when a resolved item disappears. LazyColumn keys
                // must be unique, so duplicate ids would throw.
                items(state.attentionItems, key = { it.id }) { item ->
                    AttentionRow(item, onResolve = { vm.resolve(item.id) }, displayZone)
                }
            }
            item {
                Text(
                    "Последние события",
                    style = MaterialTheme.typography.titleSmall,
                    color = fmTextSecondary,
                )
            }
            // eventId keys follow the same uniqueness rule. The header above is always shown, even
            // when the list is empty.
            items(state.recentEvents, key = { it.eventId }) { event ->
                EventRow(event, displayZone)
            }
        }
    }
}

@Composable
private fun SummaryCard(summary: DiagnosticsSummary) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Сканы", style = MaterialTheme.typography.titleSmall, color = fmTextSecondary)
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text(
                    "${summary.totalScans}",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "всего",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
            Column {
                // The percentage is rounded to whole numbers, but the color compares the raw rate.
                // Example: 0.8996 shows "90%" in red, because 0.8996 is below 0.9.
                val pct = "%.0f".format(Locale.US, summary.successRate * 100) + "%"
                Text(
                    pct,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    color = if (summary.successRate >= 0.9) fmGreen else fmRed,
                )
                Text(
                    "успешных",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
        }
        // The offline-accepted row is hidden when the count is zero.
        if (summary.queuedOffline > 0) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Принято офлайн", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "${summary.queuedOffline}",
                    color = fmYellow,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (summary.failuresByType.isNotEmpty()) {
            Column(Modifier.padding(top = 10.dp)) {
                // Failures are sorted by count, highest first. sortedByDescending is stable, so
                // ties keep the map's order.
                summary.failuresByType.entries.sortedByDescending { it.value }.forEach { (type, count) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(kioskEventTypeLabel(type), style = MaterialTheme.typography.bodyMedium)
                        Text("$count", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

@Composable
private fun LatencyCard(summary: DiagnosticsSummary) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(
            "Время ответа сервера",
            style = MaterialTheme.typography.titleSmall,
            color = fmTextSecondary,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                // A null median shows a dash rather than "null ms". The p95 column below follows
                // the same rule.
                Text(
                    summary.latencyP50?.let { "$it мс" } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "медиана",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
            Column {
                Text(
                    summary.latencyP95?.let { "$it мс" } ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    "p95",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
        }
    }
}

@Composable
private fun OfflineCard(summary: DiagnosticsSummary, zone: ZoneId) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text("Без сети", style = MaterialTheme.typography.titleSmall, color = fmTextSecondary)
        Text(
            formatMinutesDuration(summary.offlineTotalMinutes),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )
        // An empty interval list shows a placeholder line, even though the total above can still
        // be printed.
        if (summary.offlineIntervals.isEmpty()) {
            Text(
                "Перебоев не было",
                style = MaterialTheme.typography.bodySmall,
                color = fmTextSecondary,
            )
        } else {
            summary.offlineIntervals.forEach { interval ->
                val from = localTimeOf(interval.fromIso, zone)
                // An open interval, with toIso null, shows an ellipsis as its end.
                val to = interval.toIso?.let { localTimeOf(it, zone) } ?: "…"
                Text(
                    "$from–$to · ${formatMinutesDuration(interval.minutes)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

@Composable
private fun QueueCard(queueSize: Int, uptimeMs: Long, onSendReport: () -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                Text("$queueSize", style = MaterialTheme.typography.titleLarge)
                Text(
                    "в очереди",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
            Column {
                // Integer division truncates to whole minutes. Example: 179_999 ms gives 2, shown
                // as "2 мин".
                Text(formatMinutesDuration(uptimeMs / 60_000), style = MaterialTheme.typography.titleLarge)
                Text(
                    "аптайм",
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
        }
        Button(
            onClick = onSendReport,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) { Text("Отправить отчёт") }
    }
}

@Composable
private fun AttentionRow(
    item: AttentionItem,
    onResolve: () -> Unit,
    zone: ZoneId,
) {
    GlassCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                // When there is no employee name, the raw profileId is shown instead.
                Text(item.employeeName ?: item.profileId, style = MaterialTheme.typography.bodyLarge)
                // A free-text reason, when present, replaces the kind label.
                Text(
                    item.reason ?: attentionKindLabel(item),
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
                Text(
                    localTimeOf(item.atIso, zone),
                    style = MaterialTheme.typography.bodySmall,
                    color = fmTextSecondary,
                )
            }
            // Resolving only calls vm.resolve. The row disappears when the updated attention list
            // arrives in the state.
            TextButton(onClick = onResolve) { Text("Разобрано") }
        }
    }
}

/**
 * The when has no else branch, so every AttentionKind needs a label here for this to compile.
 */
private fun attentionKindLabel(item: AttentionItem): String =
    when (item.kind) {
        AttentionKind.UNDELIVERED -> "Отметка не доставлена"
        AttentionKind.REPORTED -> "Сотрудник сообщил об ошибке"
    }

@Composable
private fun EventRow(event: StoredEvent, zone: ZoneId) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // Event types go through the same label table as the failure rows in SummaryCard.
        Text(kioskEventTypeLabel(event.type), style = MaterialTheme.typography.bodySmall)
        Text(
            localTimeOf(event.atIso, zone),
            style = MaterialTheme.typography.bodySmall,
            color = fmTextSecondary,
        )
    }
}

/**
 * Дата/время ISO-строки в зоне [zone]. Строка, которую не удалось разобрать, возвращается
 * как есть.
 */
private fun localTimeOf(iso: String, zone: ZoneId): String =
    runCatching { Instant.parse(iso) }
        .map { LocalDateTime.ofInstant(it, zone).format(EVENT_TIME_FORMAT) }
        .getOrElse { iso }

/**
 * Unknown types fall back to the raw type string, so an event type missing from this table still
 * shows readable text.
 */
fun kioskEventTypeLabel(type: String): String =
    when (type) {
        "scan_ok" -> "Успешный скан"
        "scan_not_found" -> "Сотрудник не найден"
        "scan_expired" -> "Код устарел"
        "scan_no_open_shift" -> "Смена уже закрыта"
        "scan_queued_offline" -> "Отметка поставлена в очередь"
        "queue_drained" -> "Досылка очереди"
        "net_online" -> "Сеть появилась"
        "net_offline" -> "Сеть пропала"
        "forced_logout" -> "Принудительный разлогин"
        "session_refresh_failed" -> "Не удалось обновить сессию"
        "camera_error" -> "Ошибка камеры"
        "scan_invalid" -> "Код не распознан"
        "scan_reported_error" -> "Сотрудник сообщил об ошибке"
        "scan_queue_write_failed" -> "Сбой записи в очередь"
        "app_start" -> "Запуск приложения"
        "heartbeat" -> "Heartbeat"
        else -> type
    }
