package pro.lornefen.app.core.util

/**
 * Formats worked time (in minutes) as "Ч ч ММ мин", for example: 83 -> "1 ч 23 мин".
 * Negative input is treated as zero.
 */
fun formatWorkedMinutes(minutes: Int): String {
    val safe = minutes.coerceAtLeast(0)
    val h = safe / 60
    val m = safe % 60
    // Only minutes are zero-padded: 605 → "10 ч 05 мин".
    return "%d ч %02d мин".format(h, m)
}
