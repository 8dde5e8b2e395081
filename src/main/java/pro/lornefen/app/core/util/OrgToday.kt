package pro.lornefen.app.core.util

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/**
 * Resolves an organisation's IANA timezone id to a [ZoneId].
 *
 * Falls back to [fallback] (the device default unless given) if the id is
 * null/blank or unrecognised, so a missing or bad id never throws.
 */
fun orgZone(zoneId: String?, fallback: ZoneId = ZoneId.systemDefault()): ZoneId =
    zoneId?.takeIf { it.isNotBlank() }
        ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
        ?: fallback

/**
 * The organisation's current calendar date in its own timezone.
 *
 * Pass `clock = Clock.fixed(instant, zone)` in tests for determinism.
 */
fun orgToday(zoneId: String?, clock: Clock = Clock.systemUTC()): LocalDate =
    LocalDate.now(clock.withZone(orgZone(zoneId)))
