package pro.lornefen.app.core.util

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.floor

/**
 * Formats a count / hours value for display. Integers render without a decimal
 * part ("4"), fractional values keep one decimal ("4.5") — so whole-number
 * COUNT work does not show a misleading ".0" while hourly work still shows its
 * fractional hours. Pure (no Android deps) so it is unit-testable on the JVM.
 */
fun countLabel(value: Double): String =
    if (value == floor(value)) value.toLong().toString() else String.format(Locale.US, "%.1f", value)

/** BigDecimal overload. */
fun countLabel(value: BigDecimal): String = countLabel(value.toDouble())

/** Formats a shown-hours KPI value ("8ч", "4.5ч"). Pure (no Android deps) for JVM tests. */
fun hoursLabel(value: BigDecimal): String = "${countLabel(value)}ч"

/**
 * The money-free figure for a shift row, given the role's paymentType and the
 * shift value: fractional hours for an hourly role ("12.0 ч"), a shift count
 * only when fractional for other roles ("0.5 смены"), and null when whole (the
 * money is the whole figure).
 */
fun shiftRowLabel(paymentType: String?, value: BigDecimal): String? =
    when {
        // Hourly roles always show one decimal, even for whole values (12 → "12.0 ч"), unlike
        // countLabel.
        paymentType == "hourly" -> "${String.format(Locale.US, "%.1f", value.toDouble())} ч"
        // A nonzero remainder means a fractional count (0.5 → "0.5 смены"). A value of 2.00 leaves
        // a zero remainder whatever its scale, so whole counts return null.
        value.remainder(BigDecimal.ONE).signum() != 0 -> "${countLabel(value)} смены"
        else -> null
    }
