/*
 * Holds an employee's planned shifts together with a business today. It sorts one day into fact,
 * none, planned or missed, and a recorded fact always wins over the plan.
 */
package pro.lornefen.app.data.model.employee

import kotlinx.serialization.Serializable

@Serializable
data class MySchedule(
    val businessToday: String = "9999-12-31",
    val shifts: List<PlannedShiftItem> = emptyList()
)

fun classifyShiftDay(
    hasFact: Boolean,
    hasPlan: Boolean,
    date: String,
    businessToday: String
): ShiftDayState {
    if (hasFact) return ShiftDayState.FACT
    if (!hasPlan) return ShiftDayState.NONE
    // "9999-12-31" is the default business day, so no planned shift counts as missed
    if (businessToday == "9999-12-31") return ShiftDayState.PLANNED
    /**
     * This is a plain string comparison, so the order holds only when both dates share the same
     * zero-padded year-month-day form.
     */
    return if (date < businessToday) ShiftDayState.MISSED else ShiftDayState.PLANNED
}
