package pro.lornefen.app.core.kiosk

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Оффсет системных часов к серверному времени. Хранение оффсета вынесено в
 * переданные функции чтения/записи.
 */
class ClockSync(
    private val readOffsetMs: () -> Long,
    private val writeOffsetMs: (Long) -> Unit,
    private val localNow: () -> Instant = { Instant.now() },
) {

    /** Текущий оффсет (server − local) в мс. */
    fun offsetMs(): Long = readOffsetMs()

    /** Оценка серверного «сейчас»: local + оффсет. */
    fun now(): Instant = localNow().plusMillis(readOffsetMs())

    /** Учесть серверную дату ответа: сохранить оффсет server − local. */
    fun observeServerTime(serverTime: Instant) {
        // Server times outside the plausible window leave the stored offset unchanged; the lower
        // bound is inclusive, the upper exclusive.
        if (serverTime.isBefore(MIN_PLAUSIBLE_SERVER_TIME) ||
            !serverTime.isBefore(MAX_PLAUSIBLE_SERVER_TIME)
        ) return // неправдоподобное серверное время — оффсет не трогаем
        // Example: server 12:00:05, local 12:00:00 gives +5000 ms, which now() then adds to local
        // time.
        writeOffsetMs(serverTime.toEpochMilli() - localNow().toEpochMilli())
    }

    companion object {
        /** Формат HTTP-даты (RFC 1123). */
        private val HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)

        private val MIN_PLAUSIBLE_SERVER_TIME: Instant = Instant.parse("2026-01-01T00:00:00Z")
        private val MAX_PLAUSIBLE_SERVER_TIME: Instant = Instant.parse("2076-01-01T00:00:00Z")

        /** Парс HTTP-даты; null на пустом/битом значении. */
        fun parseHttpDate(s: String?): Instant? {
            if (s == null) return null
            // Any parse failure yields null instead of throwing.
            return runCatching { Instant.from(HTTP_DATE.parse(s)) }.getOrNull()
        }
    }
}
