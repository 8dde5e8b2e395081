/*
 * Maps a schedule block kind and its value to how much of a calendar cell is filled.
 */
package pro.lornefen.app.feature.employee.shifts

import java.math.BigDecimal

/** Как заполнять ячейку расписания. */
enum class CellFill { NONE, HALF, FULL }

/** Правило «полусмена = половина ячейки». */
fun cellFill(block: String?, value: BigDecimal?): CellFill = when {
    value == null -> CellFill.NONE
    // Any block other than "shift" fills the whole cell, whatever its value.
    block != "shift" -> CellFill.FULL
    // Only values strictly between 0 and 1 give HALF: 0.5 → HALF, while 0, 1 and 1.5 → FULL.
    value > BigDecimal.ZERO && value < BigDecimal.ONE -> CellFill.HALF
    else -> CellFill.FULL
}
