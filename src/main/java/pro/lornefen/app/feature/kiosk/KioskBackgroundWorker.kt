package pro.lornefen.app.feature.kiosk

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import pro.lornefen.app.core.kiosk.ClockSync
import pro.lornefen.app.core.kiosk.DeviceIdentity
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.kiosk.QueueDrainer
import pro.lornefen.app.data.kiosk.ScanQueue
import pro.lornefen.app.data.kiosk.TelemetryLog
import pro.lornefen.app.data.model.kiosk.KioskEventDto
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.service.KioskService

/**
 * Фоновый рабочий цикл киоска, живущий вместе с композицией:
 *  - пишет событие app_start в телеметрию ([TelemetryLog]);
 *  - циклически дренит очередь ([QueueDrainer]), пишет heartbeat и отправляет
 *    неотправленную телеметрию, помечая её отправленной при успехе;
 *  - после успеха ждёт [HEARTBEAT_INTERVAL_MS], после неуспеха — [kioskBackoffDelayMs];
 *    появление сети будит цикл досрочно;
 *  - сообщает о доступности сети через [KioskViewModel.onConnectivityChanged].
 */
@Composable
internal fun KioskBackgroundWorker(
    vm: KioskViewModel,
    container: AppContainer,
    appStartElapsedMs: Long,
) {
    val context = LocalContext.current
    // Conflated, so several network-available signals while a cycle runs collapse into one pending
    // wake, and trySend from the callback never waits.
    val wake = remember { Channel<Unit>(Channel.CONFLATED) }

    // Сетевой коллбэк → состояние сети во VM; восстановление сети тоже будит цикл.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Any exception here is treated as offline.
        val initiallyOnline = runCatching { cm?.activeNetwork != null }.getOrDefault(false)
        vm.onConnectivityChanged(initiallyOnline)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                vm.onConnectivityChanged(true)
                wake.trySend(Unit)
            }
            override fun onLost(network: Network) {
                vm.onConnectivityChanged(false)
            }
        }
        // If registration throws, the state stays at the initial value and no wakes arrive; the
        // loop still runs on its timers.
        runCatching { cm?.registerDefaultNetworkCallback(callback) }
        onDispose { runCatching { cm?.unregisterNetworkCallback(callback) } }
    }

    val drainer = remember {
        QueueDrainer(
            service = container.kioskService(),
            queue = container.scanQueue,
            attentionLog = container.attentionLog,
            telemetry = container.telemetryLog,
            deviceIdentity = container.deviceIdentity,
            clock = { java.time.Clock.systemUTC() },
        )
    }
    LaunchedEffect(Unit) {
        suspend fun runCycle(): Boolean = withContext(Dispatchers.IO) {
            try {
                runKioskCycle(
                    drainer = drainer,
                    scanQueue = container.scanQueue,
                    telemetry = container.telemetryLog,
                    kioskService = container.kioskService(),
                    deviceIdentity = container.deviceIdentity,
                    clockSync = container.clockSync,
                    appVersion = "0.6.1",
                    uptimeMs = SystemClock.elapsedRealtime() - appStartElapsedMs,
                    battery = readBattery(context),
                    networkType = currentNetworkType(context),
                )
            } catch (c: CancellationException) {
                // Cancellation is rethrown so the catch below cannot swallow it and keep the loop
                // running after the composition leaves.
                throw c
            } catch (c: Exception) {
                false
            }
        }

        // Событие запуска приложения — в телеметрию при старте воркера.
        withContext(Dispatchers.IO) {
            try {
                container.telemetryLog.record(
                    type = "app_start",
                    data = JsonObject(mapOf("version" to JsonPrimitive("0.6.1"))),
                )
            } catch (e: Exception) {
                // ошибка записи события запуска игнорируется
            }
        }

        if (!isActive) return@LaunchedEffect
        // The first cycle runs right after app_start, with no initial wait.
        var ok = runCycle()
        var consecutiveFailures = 0
        while (true) {
            // The failure count picks the backoff: 1 → 5 s, 2 → 15 s, 3 → 60 s, 4 or more → the
            // 5-minute heartbeat interval.
            if (ok) consecutiveFailures = 0 else consecutiveFailures++
            vm.refreshCounts()
            val delayMs = if (ok) {
                HEARTBEAT_INTERVAL_MS
            } else {
                kioskBackoffDelayMs(consecutiveFailures)
            }
            // Returns early when a wake arrives; a wake sent during the previous cycle is still
            // buffered, so this wait then ends at once.
            withTimeoutOrNull(delayMs) { wake.receive() }
            if (!isActive) break
            ok = runCycle()
        }
    }
}

/**
 * Один цикл: дренаж очереди ([QueueDrainer.drainOnce]) → heartbeat в телеметрию →
 * отправка неотправленных событий ([KioskService.sendEvents]) → коррекция часов по serverTime.
 *
 * @return true — дренаж не выбросил исключение И heartbeat/телеметрия обработаны без ошибок.
 *         Исключение любой стадии, кроме `CancellationException`, даёт false;
 *         `CancellationException` пробрасывается.
 */
@Suppress("LongParameterList")
internal suspend fun runKioskCycle(
    drainer: QueueDrainer,
    scanQueue: ScanQueue,
    telemetry: TelemetryLog,
    kioskService: KioskService,
    deviceIdentity: DeviceIdentity,
    clockSync: ClockSync,
    appVersion: String,
    uptimeMs: Long,
    battery: BatterySnapshot,
    networkType: String?,
): Boolean {
    // Результат дренажа не учитывается — важно лишь, что он не упал.
    val drainAttempted = try {
        drainer.drainOnce()
        true
    } catch (cause: CancellationException) {
        // Rethrown here as well; only ordinary exceptions turn into a false result.
        throw cause
    } catch (cause: Exception) {
        // A failed drain does not skip the heartbeat and telemetry stage below.
        false
    }

    val heartbeatOk = try {
        // The heartbeat is recorded before unsent() is read, so it can travel in this same batch.
        telemetry.record(
            type = "heartbeat",
            data = buildHeartbeatData(
                clockSkewMs = clockSync.offsetMs(),
                queueSize = scanQueue.size(),
                uptimeMs = uptimeMs,
                batteryPercent = battery.percent,
                charging = battery.charging,
                networkType = networkType,
            ),
        )
        // At most 200 events go per request; the rest stay unsent and leave in later cycles.
        val pending = telemetry.unsent().take(TELEMETRY_BATCH_LIMIT)
        if (pending.isEmpty()) {
            true
        } else {
            val response = kioskService.sendEvents(
                KioskEventsRequest(
                    deviceId = deviceIdentity.deviceId(),
                    deviceName = deviceIdentity.deviceName(),
                    appVersion = appVersion,
                    events = pending.map { KioskEventDto(it.eventId, it.type, it.atIso, it.data) },
                ),
            )
            // Events are marked sent only after sendEvents returns without throwing; on an
            // exception they stay unsent and are resent next cycle.
            telemetry.markSent(pending.map { it.eventId })
            // Коррекция часов по времени сервера; непарсящийся serverTime игнорируется.
            response.serverTime?.let { st ->
                runCatching { Instant.parse(st) }.getOrNull()?.let { clockSync.observeServerTime(it) }
            }
            true
        }
    } catch (c: CancellationException) {
        throw c
    } catch (c: Exception) {
        false
    }

    // The cycle counts as successful only when both stages succeeded.
    return drainAttempted && heartbeatOk
}

/**
 * Ступенчатый бэкофф между неуспешными циклами; восстановление сети будит цикл немедленно.
 */
internal fun kioskBackoffDelayMs(consecutiveFailures: Int): Long = when (consecutiveFailures) {
    in Int.MIN_VALUE..0 -> 0L // успех — тут не вызывается, но держим детерминированно
    // Steps grow with each failure in a row and are capped at the heartbeat interval.
    1 -> 5_000L
    2 -> 15_000L
    3 -> 60_000L
    else -> HEARTBEAT_INTERVAL_MS
}

/** Интервал heartbeat после успешного цикла — 5 мин. */
internal const val HEARTBEAT_INTERVAL_MS = 5 * 60_000L

/** Максимум событий телеметрии на одну отправку. */
internal const val TELEMETRY_BATCH_LIMIT = 200

/** Заряд в процентах и признак зарядки; null — неизвестно. */
internal data class BatterySnapshot(val percent: Int?, val charging: Boolean?)

/**
 * Both fields are null, so the heartbeat leaves out the battery fields.
 */
private val NO_BATTERY = BatterySnapshot(null, null)

/**
 * Сборка `data` heartbeat. Опциональные поля батареи/сети добавляются только при наличии значения.
 * Чистая функция.
 */
internal fun buildHeartbeatData(
    clockSkewMs: Long,
    queueSize: Int,
    uptimeMs: Long,
    batteryPercent: Int? = null,
    charging: Boolean? = null,
    networkType: String? = null,
) = JsonObject(buildMap {
    put("clockSkewMs", JsonPrimitive(clockSkewMs))
    put("queueSize", JsonPrimitive(queueSize))
    put("uptimeMs", JsonPrimitive(uptimeMs))
    batteryPercent?.let { put("batteryPercent", JsonPrimitive(it)) }
    charging?.let { put("charging", JsonPrimitive(it)) }
    networkType?.let { put("networkType", JsonPrimitive(it)) }
})

/** Читает заряд и статус зарядки из sticky-броадкаста ACTION_BATTERY_CHANGED. */
private fun readBattery(context: Context): BatterySnapshot = runCatching {
    // With a null receiver this only returns the current sticky intent, so nothing needs
    // unregistering.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?: return NO_BATTERY
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // Example: level 45, scale 50 → 90; integer division truncates. A missing extra (-1) or a zero
    // scale gives null.
    val percent = if (level >= 0 && scale > 0) level * 100 / scale else null
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A missing status gives null; a full battery counts as charging.
    val charging = if (status == -1) null else status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
    BatterySnapshot(percent, charging)
}.getOrDefault(NO_BATTERY)

/**
 * Тип активной сети: wifi/cellular/ethernet/other по транспорту; none — нет возможностей
 * активной сети (офлайн); null — нет ConnectivityManager или ошибка чтения.
 */
private fun currentNetworkType(context: Context): String? = runCatching {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return null
    // With no active network the capabilities are null, which reports "none".
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
    // Wifi is checked first, so a network with several transports reports wifi.
    when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
        else -> "other"
    }
}.getOrNull()
