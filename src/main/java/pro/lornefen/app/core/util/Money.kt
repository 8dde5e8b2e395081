package pro.lornefen.app.core.util

import java.math.BigDecimal
import java.math.RoundingMode

/** "$" — symbol for a known currency code, or the raw code as a fallback. */
private fun symbolFor(code: String): String =
    when (code.uppercase()) {
        "RUB" -> "₽"
        "USD" -> "$"
        "EUR" -> "€"
        else -> code.uppercase()
    }

/** Prefix-placed symbols ("$1 250,50") vs suffix-placed ("66 000 ₽"). */
private fun isPrefixCurrency(code: String): Boolean = code.uppercase() in setOf("USD", "EUR")

/**
 * Appears only between integer digit groups, never around the symbol.
 */
private const val THIN = "\u2009" // thin space — groups thousands

/**
 * Formats a money value for display. Thousands are separated by a thin
 * space; whole amounts drop the ",00" tail ("66 000 ₽"), fractional
 * ones keep two digits ("1 250,50 ₽"). The decimal separator is always a
 * comma; $/€ take a leading symbol, other currencies a trailing one.
 *
 * Pure (no Android deps) so it is unit-testable on the JVM.
 */
fun formatAmount(amount: BigDecimal, currencyCode: String): String {
    val symbol = symbolFor(currencyCode)
    // Rounds to cents before the fraction test, so 1250.505 → "1 250,51" and 0.004 → "0".
    val scaled = amount.setScale(2, RoundingMode.HALF_UP)
    val hasFraction = scaled.remainder(BigDecimal.ONE).signum() != 0
    // The sign is emitted separately before the symbol, hence abs. toPlainString avoids exponent
    // notation for large amounts.
    val plain = scaled.abs().toPlainString() // "66000.00" | "1250.50"
    val parts = plain.split(".")
    val intDigits = parts[0]

    // Group thousands with the thin space.
    val grouped = buildString {
        val n = intDigits.length
        for (i in intDigits.indices) {
            // Inserts a separator before each digit that has a multiple of three digits after it:
            // "66000" (n=5) splits at i=2 → "66 000".
            if (i > 0 && (n - i) % 3 == 0) append(THIN)
            append(intDigits[i])
        }
    }

    val fraction = if (hasFraction) {
        val frac = parts[1] // already 2 digits at scale 2
        "," + frac
    } else ""

    // The sign is taken after rounding, so -0.004 shows as "0" with no minus.
    val sign = if (scaled.signum() < 0) "-" else ""
    val number = grouped + fraction

    return if (isPrefixCurrency(currencyCode)) {
        sign + symbol + number
    } else {
        sign + number + " " + symbol
    }
}
