package pro.lornefen.app.core.util

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Russian locale for month and weekday names.
private val RU = Locale("ru")
/**
 * "LLLL" is the standalone (nominative) month form used for a month header ("июль 2026").
 */
private val MONTH_YEAR = DateTimeFormatter.ofPattern("LLLL yyyy", RU)
/**
 * "MMMM" is the format form (genitive) needed after a day number ("26 июля").
 */
private val DAY_MONTH = DateTimeFormatter.ofPattern("d MMMM", RU)
private val DAY_MONTH_YEAR = DateTimeFormatter.ofPattern("d MMMM yyyy", RU)
private val DD_MM_YYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy", RU)

/**
 * "EE" yields a short lowercase weekday, which is why upcomingDayLabel capitalises the first
 * character.
 */
private val WEEKDAY_DAY_MONTH = DateTimeFormatter.ofPattern("EE, d MMMM", RU)

/** "Июль 2026" — capitalised Russian month + year. */
fun monthYearLabel(ym: YearMonth): String =
    ym.atDay(1).format(MONTH_YEAR).replaceFirstChar { it.uppercase(RU) }

/** "26.07.2026" — the compact form used inside rows and request cards. */
fun shortDate(date: LocalDate): String = date.format(DD_MM_YYYY)

/** "26 июля 2026" — older dates keep the year for orientation. */
fun fullDate(date: LocalDate): String = date.format(DAY_MONTH_YEAR)

/** "Сегодня" / "Вчера" / "26 июля" (same year) / "9 января 2025" — secondary shift label. */
fun relativeDayLabel(date: LocalDate, today: LocalDate): String = when {
    // The today/yesterday checks come before the year test, so on 1 January the previous 31
    // December still reads "Вчера".
    date == today -> "Сегодня"
    date == today.minusDays(1) -> "Вчера"
    date.year == today.year -> date.format(DAY_MONTH)
    else -> date.format(DAY_MONTH_YEAR)
}

/** "в час" / "за смену" / "в месяц". Empty for an unknown payment type. */
fun rateUnitLabel(paymentType: String?): String =
    when (paymentType) {
        "hourly" -> "в час"
        "shift" -> "за смену"
        "salary" -> "в месяц"
        else -> ""
    }

/** "Вт, 28 июля" — the absolute weekday + date, capitalised. */
fun upcomingDayLabel(date: LocalDate): String =
    date.format(WEEKDAY_DAY_MONTH).replaceFirstChar { it.uppercase(RU) }

/** Parses both an ISO LocalDate ("2026-07-28") and a full ISO-8601 datetime ("…T00:00:00Z"). */
fun parseDateFlexible(raw: String): LocalDate? =
    runCatching { LocalDate.parse(raw.take(10)) }.getOrNull()
