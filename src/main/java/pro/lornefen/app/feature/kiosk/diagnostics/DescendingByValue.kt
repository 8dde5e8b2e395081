package pro.lornefen.app.feature.kiosk.diagnostics

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders map entries by their integer value, largest first.
private class DescendingByValue<T> : Comparator<Map.Entry<T, Int>> {
    /**
     * The arguments are swapped to sort descending: with values 3 and 7, 7 comes first. Equal
     * values give 0.
     */
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int =
        compareValues(b.value, a.value)
}
