package pro.lornefen.app.feature.kiosk

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import pro.lornefen.app.core.kiosk.ClockSync
import pro.lornefen.app.core.kiosk.DeviceIdentity
import pro.lornefen.app.core.kiosk.KioskPayload
import pro.lornefen.app.core.kiosk.kioskDisplayZone
import pro.lornefen.app.core.kiosk.parseKioskPayload
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.kiosk.AttentionLog
import pro.lornefen.app.data.kiosk.ScanQueue
import pro.lornefen.app.data.kiosk.TelemetryLog
import pro.lornefen.app.data.model.kiosk.AttentionItem
import pro.lornefen.app.data.model.kiosk.AttentionKind
import pro.lornefen.app.data.model.kiosk.QueuedScan
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult
import pro.lornefen.app.data.service.KioskService

/**
 * 60_000 ms is one minute.
 */
const val KIOSK_COOLDOWN_MS = 60_000L
val KIOSK_LOCAL_STALE_THRESHOLD: Duration = Duration.ofMinutes(5)
/**
 * 24-hour hours and minutes, e.g. 09:05; seconds are dropped.
 */
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Логика киоска.
 *
 * Поток одного скана:
 *  1. [parseKioskPayload] → сырой/битый код.
 *  2. Анти-дубль по профилю в окне 60 с → «Уже отмечено».
 *  3. [send]: при ретраибельной ошибке → очередь с `qr_ts` из кода;
 *     при прочих ошибках → отказ. Ответ сервера → Opened/Closed.
 *
 * Сеть/создание запроса/запись очереди — ТОЛЬКО через инжектированные
 * зависимости ([KioskService]/[ScanQueue]/[AttentionLog]/[TelemetryLog]).
 */
class KioskViewModel(
    private val service: KioskService,
    private val queue: ScanQueue,
    private val attention: AttentionLog,
    private val telemetry: TelemetryLog,
    private val identity: DeviceIdentity,
    private val clockSync: ClockSync,
    /** Локальные часы — для анти-дубля 60 с и отметок времени. */
    private val clock: () -> Clock,
    /**
     * Часовой пояс для формата HH:mm экрана. Разрешается заново при каждом
     * показе времени, а не фиксируется при конструировании.
     */
    private val displayZone: () -> ZoneId,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val decodePayload: (String) -> ByteArray = { Base64.decode(it, Base64.DEFAULT) },
) : ViewModel() {

    private val _state = MutableStateFlow(KioskUiState())
    val state: StateFlow<KioskUiState> = _state.asStateFlow()

    /**
     * Последний скан на профиль (анти-дубль 60 с). Хранится в памяти процесса.
     */
    private val lastByProfile = mutableMapOf<String, LastScan>()


    /**
     * Профили, чей скан уже отправлен, но ещё не вернул результат. Между
     * проверкой `profileId in inFlight` и добавлением нет ни одной
     * suspension-точки, поэтому второй быстрый скан того же профиля не
     * проскочит, пока первый ждёт ответа.
     */
    private val inFlight = mutableSetOf<String>()

    init {
        // Подтянуть реальные счётчики очереди/внимания при переходе на экран.
        refreshCounts()
    }

    /** Перепосчитать счётчики очереди и внимания (после действий с очередью). */
    fun refreshCounts() {
        viewModelScope.launch {
            try {
                // Both counts are read in one io hop. If either read throws, neither counter
                // changes.
                val (q, a) = withContext(io) { queue.size() to attention.count() }
                _state.update { it.copy(queueSize = q, attentionCount = a) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // best-effort: счётчики — не «истина», но и не падение
            }
        }
    }

    /** Тихая запись телеметрии (никогда не валит чек-ин). */
    private suspend fun event(type: String, data: JsonObject = JsonObject(emptyMap())) {
        try {
            // Telemetry errors are swallowed here, so callers never need their own try around
            // event().
            withContext(io) { telemetry.record(type, data) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // телеметрия best-effort
        }
    }

    // --- скан ---

    fun onScanned(raw: String) {
        // viewModelScope runs on Dispatchers.Main.immediate. lastByProfile, inFlight and
        // lastRawPayload are only touched outside the withContext(io) blocks, so all access stays
        // on the main thread.
        viewModelScope.launch { handleScanned(raw) }
    }

    private suspend fun handleScanned(raw: String) {
        // Та же строка подряд — повторное распознавание уже обработанного кода.
        if (raw == lastRawPayload) return
        val payload = parseKioskPayload(raw, decodePayload)
        if (payload == null) {
            lastRawPayload = raw
            // сырой/битый код: отдельное событие + предупреждение.
            event("scan_invalid")
            _state.update {
                it.copy(outcome = KioskOutcome.Rejected("Это не код LorneFen", hint = null))
            }
            return
        }
        // This is set before the anti-dup and in-flight checks. A repeat read of the same code
        // during Cooldown or while the first scan is in flight is then dropped at the top until
        // clearOutcome.
        lastRawPayload = raw
        val nowMs = Instant.now(clock()).toEpochMilli()
        // Анти-дубль по профилю: повторный скан в окне 60 с сразу показывает
        // «Уже отмечено» без запроса к серверу.
        val prev = lastByProfile[payload.profileId]
        // The window is measured on the local clock from the moment of the earlier scan, not from
        // the server reply. For example, with atMs = 1_000_000, a scan at 1_059_999 gets Cooldown
        // and one at 1_060_000 is sent. If the clock goes backwards the difference is negative and
        // still counts as a duplicate.
        if (prev != null && nowMs - prev.atMs < KIOSK_COOLDOWN_MS) {
            // isIn is null for a scan that was only queued, because its action is unknown.
            val isIn = prev.action?.let { it == "clock_in" }
            _state.update {
                it.copy(
                    outcome = KioskOutcome.Cooldown(prev.name, isIn, prev.time),
                )
            }
            return
        }

        // Предыдущий скан этого же профиля ещё ждёт ответа.
        if (payload.profileId in inFlight) return
        // The finally block removes the profile on every exit, including cancellation, so a
        // profile cannot stay blocked.
        inFlight.add(payload.profileId)
        try {
            send(payload, nowMs)
        } finally {
            inFlight.remove(payload.profileId)
        }
    }

    /** Отправка скана; при ретраибельной неудаче — в очередь. */
    private suspend fun send(parsed: KioskPayload, nowMs: Long) {
        // Every non-cancelled path below, including each return in handleRetryable, resets busy
        // to false.
        _state.update { it.copy(busy = true) }
        // The id is created once per scan, before the request. A queued retry carries the same
        // clientEventId, so the server can recognise it as the same event.
        val clientEventId = newId()
        // tRequest is taken before building the request, so latencyMs also includes the identity
        // lookups on io.
        val tRequest = Instant.now(clock()).toEpochMilli()
        val result: ScanResult = try {
            val req = withContext(io) {
                ScanRequest(
                    payload = parsed.raw,
                    clientEventId = clientEventId,
                    deviceId = identity.deviceId(),
                    deviceName = identity.deviceName(),
                )
            }
            service.scan(req)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            val outcome = classifyScanFailure(e)
            // Forced logout is checked before retryable, so a 401-type failure is never queued.
            if (outcome.forcedLogout) {
                event(outcome.eventType)
                _state.update { it.copy(busy = false, forcedLogout = true) }
                return
            }
            if (outcome.retryable) {
                // Транзиентная ошибка: скан уходит в очередь с тем же clientEventId.
                handleRetryable(parsed, nowMs, clientEventId, outcome)
                return
            }
            event(outcome.eventType)
            _state.update {
                it.copy(
                    busy = false,
                    outcome = KioskOutcome.Rejected(
                        title = outcome.title,
                        hint = outcome.hint,
                    ),
                )
            }
            return
        }
        val tResponse = Instant.now(clock()).toEpochMilli()
        val latencyMs = tResponse - tRequest
        event(
            "scan_ok",
            JsonObject(
                mapOf(
                    "action" to JsonPrimitive(result.action),
                    "latencyMs" to JsonPrimitive(latencyMs),
                ),
            ),
        )
        // Зафиксировать анти-дубль (action+time) для этого профиля (60 с).
        lastByProfile[parsed.profileId] =
            LastScan(
                action = result.action,
                time = result.time,
                name = result.employeeName,
                attendanceId = result.attendanceId,
                atMs = nowMs,
            )
        // Any action other than "clock_out" is shown as Opened.
        val outcome: KioskOutcome = if (result.action == "clock_out") {
            KioskOutcome.Closed(
                name = result.employeeName,
                time = result.time,
                workedMinutes = result.workedMinutes,
                attendanceId = result.attendanceId,
            )
        } else {
            KioskOutcome.Opened(
                name = result.employeeName,
                role = result.roleName,
                time = result.time,
                attendanceId = result.attendanceId,
            )
        }
        _state.update {
            it.copy(
                busy = false,
                outcome = outcome,
                online = true,
                lastContactIso = Instant.now(clock()).toString(),
            )
        }
    }

    /**
     * Ретраибельная ошибка: код старше [KIOSK_LOCAL_STALE_THRESHOLD]
     * отклоняется, иначе скан ставится в persistent-очередь с тем же
     * `clientEventId`.
     *
     * HH:mm экрана и анти-дубля [lastByProfile] берём на момент постановки
     * в очередь, а не на момент реальной отправки.
     *
     * [failure] определяет только телеметрийное событие.
     */
    private suspend fun handleRetryable(
        parsed: KioskPayload,
        nowMs: Long,
        clientEventId: String,
        failure: ScanFailure,
    ) {
        // Staleness is judged against clockSync, not the local clock, because qr_ts comes from
        // another device. parsed.timestamp is in epoch seconds. A code stamped in the future gives
        // a negative age and is accepted.
        val stampedAt = clockSync.now()
        val age = Duration.between(
            Instant.ofEpochSecond(parsed.timestamp),
            stampedAt,
        )
        // Only codes older than the threshold are rejected; a code exactly at the threshold is
        // queued.
        if (age > KIOSK_LOCAL_STALE_THRESHOLD) {
            event("scan_expired")
            _state.update {
                it.copy(
                    busy = false,
                    outcome = KioskOutcome.Rejected(
                        title = "Код устарел",
                        hint = "Разблокируйте телефон и покажите заново",
                    ),
                )
            }
            return
        }
        // Причина ошибки уходит только в телеметрию.
        event(failure.eventType)
        try {
            withContext(io) {
                queue.enqueue(
                    QueuedScan(
                        clientEventId = clientEventId,
                        payload = parsed.raw,
                        profileId = parsed.profileId,
                        qrTimestamp = parsed.timestamp,
                        // Момент постановки в очередь.
                        scannedAtIso = stampedAt.toString(),
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // Запись в очередь не удалась: честный тревожный экран,
            // `queueSize` не меняем.
            event("scan_queue_write_failed")
            _state.update {
                it.copy(
                    busy = false,
                    outcome = KioskOutcome.Rejected(
                        title = "Отметка не сохранена",
                        hint = "Запишите время вручную и сообщите менеджеру",
                    ),
                )
            }
            return
        }

        // The size is read after the write succeeded. The fallback only adds 1 to the shown value,
        // which may lag behind the real queue.
        val size = try {
            withContext(io) { queue.size() }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // счётчик — best-effort; на крайний случай +1 к уже показанному
            _state.value.queueSize + 1
        }

        // Анти-дубль по локальному времени постановки в очередь.
        val timeHm = LocalTime
            .ofInstant(stampedAt, displayZone())
            .format(TIME_FORMAT)
        // A queued scan has no server action or attendanceId. Cooldown then shows no direction
        // (isIn = null), and reportError never matches this entry because Opened/Closed are not
        // shown for queued scans.
        lastByProfile[parsed.profileId] =
            LastScan(action = null, time = timeHm, name = null, attendanceId = "", atMs = nowMs)

        _state.update {
            it.copy(
                busy = false,
                online = false,
                // «Сохранено локально»: скан ждёт доставки в очереди.
                outcome = KioskOutcome.Queued(timeHm),
                queueSize = size,
            )
        }
    }

    /**
     * Сотрудник сообщил об ошибке в показанном результате (Opened/Closed):
     * событие в телеметрию и запись в лог внимания.
     */
    fun reportError() {
        // Only Opened and Closed results can be reported; any other outcome returns without
        // effect.
        val current = _state.value.outcome ?: return
        val (attendanceId, action, name) = when (current) {
            is KioskOutcome.Opened -> Triple(current.attendanceId, "clock_in", current.name)
            is KioskOutcome.Closed -> Triple(current.attendanceId, "clock_out", current.name)
            else -> return
        }
        // Профиль находим по attendanceId в записях анти-дубля.
        val profileId = lastByProfile.entries.firstOrNull {
            it.value.attendanceId == attendanceId
        }?.key ?: return
        viewModelScope.launch {
            try {
                event(
                    "scan_reported_error",
                    JsonObject(
                        mapOf(
                            "attendanceId" to JsonPrimitive(attendanceId),
                            "action" to JsonPrimitive(action),
                        ),
                    ),
                )
                withContext(io) {
                    attention.add(
                        AttentionItem(
                            id = newId(), kind = AttentionKind.REPORTED,
                            profileId = profileId,
                            employeeName = name,
                            qrTimestamp = 0L,
                            action = action, attendanceId = attendanceId,
                            atIso = Instant.now(clock()).toString(),
                            reason = "Сотрудник сообщил об ошибке",
                        ),
                    )
                }
                // The counter is bumped locally rather than re-read. It is only reached after
                // attention.add succeeded.
                _state.update { it.copy(attentionCount = it.attentionCount + 1) }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // best-effort: телеметрия/лог не должны ломать экран
            }
        }
    }

    /**
     * Вернуть чистый сканер. Сбрасываем только [KioskUiState.outcome] —
     * анти-дубль [lastByProfile] живёт дальше, иначе следующий скан того же
     * сотрудника в окне 60 с снова прошёл бы как свежий.
     */
    fun clearOutcome() {
        // Забываем последнюю строку скана, чтобы тот же код можно было
        // обработать снова.
        lastRawPayload = null
        _state.update {
            it.copy(outcome = null)
        }
    }

    /** Вернуть экран после принудительного 401 (force-logout уже применён). */
    fun clearForcedLogout() {
        // Only the flag is reset. The outcome and the anti-dup entries stay as they are.
        _state.update { it.copy(forcedLogout = false) }
    }

    /**
     * Смена онлайн/офлайн. При смене состояния (кроме первого сигнала)
     * пишется событие `net_online`/`net_offline` и обновляется размер очереди.
     */
    fun onConnectivityChanged(online: Boolean) {
        _state.update { it.copy(online = online) }
        // The first signal after creation only sets online. It has no earlier state to compare
        // with, so no net_* event is written.
        if (lastKnownOnline != null && lastKnownOnline != online) {
            viewModelScope.launch {
                try {
                    event(if (online) "net_online" else "net_offline")
                    val q = withContext(io) { queue.size() }
                    _state.update { it.copy(queueSize = q) }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    // телеметрия и счётчик best-effort
                }
            }
        }
        // This is updated after the launch, so the comparison above always uses the previous
        // signal.
        lastKnownOnline = online
    }

    /** Отчёт о сбое камеры с экрана сканера в телеметрию. */
    fun recordCameraError(message: String) {
        viewModelScope.launch {
            event("camera_error", JsonObject(mapOf("message" to JsonPrimitive(message))))
        }
    }

    // This stays null until the first onConnectivityChanged call.
    private var lastKnownOnline: Boolean? = null

    /**
     * Последняя обработанная строка скана: сканер может отдать тот же код
     * несколько раз подряд, повтор игнорируется до [clearOutcome].
     */
    private var lastRawPayload: String? = null

    companion object {
        /** Фабрика для [ViewModelProvider] с зависимостями из [AppContainer]. */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The clock is UTC and displayZone reads prefs on every call, so a zone change
                // applies to the next HH:mm without recreating the ViewModel.
                KioskViewModel(
                    service = container.kioskService(),
                    queue = container.scanQueue,
                    attention = container.attentionLog,
                    telemetry = container.telemetryLog,
                    identity = container.deviceIdentity,
                    clockSync = container.clockSync,
                    clock = { Clock.systemUTC() },
                    displayZone = { kioskDisplayZone(container.prefs) },
                )
            }
        }
    }
}
