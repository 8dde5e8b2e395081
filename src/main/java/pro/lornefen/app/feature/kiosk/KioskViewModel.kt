package pro.lornefen.app.feature.kiosk

import java.time.Duration
import java.time.format.DateTimeFormatter

/**
 * 60_000 ms is one minute.
 */
const val KIOSK_COOLDOWN_MS = 60_000L
val KIOSK_LOCAL_STALE_THRESHOLD: Duration = Duration.ofMinutes(5)
/**
 * 24-hour hours and minutes, e.g. 09:05; seconds are dropped.
 */
private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
