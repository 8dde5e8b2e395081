package pro.lornefen.app.data.kiosk

import java.io.File
import java.time.Clock
import java.time.Instant
import java.util.UUID

import kotlinx.serialization.json.JsonObject

import pro.lornefen.app.data.model.kiosk.StoredEvent

/**
 * Локальный телеметрийный лог на [JsonlStore].
 *
 * `record(type, data)` пишет StoredEvent с новым id и текущим временем, с `sent=false`.
 * Ретеншен: не больше [maxEvents] событий и не старше [retentionDays].
 * `unsent()` отдаёт неотправленные события, `markSent(ids)` помечает их отправленными.
 *
 * `record` НЕ делает read-modify-write всего файла на каждом событии: обычный путь
 * пишет одну строку через `append`. Полная перезапись идёт только когда превышен
 * лимит событий или самое старое событие вышло за срок хранения.
 * Размер и время самого старого события держим в памяти (cachedCount/cachedOldestAt),
 * инициализация ленивая через одно чтение файла.
 *
 * Потокобезопасность: операции над кешем сериализуются монитором `cacheLock`.
 */
class JsonlTelemetryLog(
    file: File,
    private val clock: () -> Clock,
    private val maxEvents: Int = 5000,
    private val retentionDays: Long = 7L,
) : TelemetryLog {

    private val store = JsonlStore(file, StoredEvent.serializer())

    private val cacheLock = Any()

    /** Кеш размера — под cacheLock, инициализируется лениво. */
    private var cachedCount: Int? = null

    /** Время самого старого события в файле (для дешёвой проверки истечения). */
    private var cachedOldestAt: Instant? = null

    override fun record(type: String, data: JsonObject) {
        synchronized(cacheLock) {
            // Only the first record loads count and oldest time from disk; later calls trust the
            // cache and do not see other writers to the same file.
            if (cachedCount == null) initCacheLocked()
            val now = Instant.now(clock())
            val event = StoredEvent(
                UUID.randomUUID().toString(),
                type,
                now.toString(),
                data,
                false,
            )
            // With retentionDays 7 the cutoff is 604,800 seconds before now.
            val cutoff = now.minusSeconds(retentionDays * 86_400L)
            val count = cachedCount!!
            val oldest = cachedOldestAt
            // Быстрый путь: файл под лимитом и самое старое событие ещё моложе cutoff.
            // Одна append-строка, без rewrite. oldest==null ⇒ файл был пуст/не парсился.
            if (count + 1 <= maxEvents && (oldest == null || !oldest.isBefore(cutoff))) {
                // With maxEvents 5000, a count of 4999 still appends; at 5000 the rewrite branch
                // trims.
                store.append(event)
                cachedCount = count + 1
                // A non-null oldest stays, since an append leaves the file's first line unchanged.
                if (oldest == null) cachedOldestAt = now
            } else {
                // Фильтр и обрезку считаем на свежем снапшоте из mutate под общим замком.
                var newCount = 0
                var newOldest: Instant? = null
                // Expired lines go first, then takeLast keeps the newest by file order: 5000
                // stored plus one gives 5000.
                store.mutate { current ->
                    val kept = (current + event).filter { e ->
                        // Строка с нераспарсимым atIso по возрасту не удаляется.
                        val at = runCatching { Instant.parse(e.atIso) }.getOrNull()
                        at == null || !at.isBefore(cutoff)
                    }.takeLast(maxEvents)
                    newCount = kept.size
                    // Oldest comes from the first kept line; if it does not parse, oldest is null
                    // and the next record takes the fast path.
                    newOldest = kept.firstOrNull()?.let { runCatching { Instant.parse(it.atIso) }.getOrNull() }
                    kept
                }
                // The cache changes only after mutate succeeds; if it throws, the old values
                // remain.
                cachedCount = newCount
                cachedOldestAt = newOldest
            }
        }
    }

    /** Лениво читает файл один раз и заполняет кеш размера/границы. Только под cacheLock. */
    private fun initCacheLocked() {
        val all = store.readAll()
        cachedCount = all.size
        cachedOldestAt = all.firstOrNull()?.let { runCatching { Instant.parse(it.atIso) }.getOrNull() }
    }

    override fun all(): List<StoredEvent> = store.readAll()

    override fun unsent(): List<StoredEvent> = all().filter { !it.sent }

    override fun markSent(eventIds: List<String>) {
        val ids = eventIds.toSet()
        // Unknown ids are ignored; the line count does not change, so the cache is left alone.
        store.mutate { current -> current.map { e -> if (e.eventId in ids) e.copy(sent = true) else e } }
    }
}
