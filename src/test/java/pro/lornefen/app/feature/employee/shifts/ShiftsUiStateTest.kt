/*
 * Checks how ShiftsUiState.dayState weighs a day's recorded fact, its planned shift and the
 * schedule's business today.
 */
package pro.lornefen.app.feature.employee.shifts

import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.ShiftDay
import pro.lornefen.app.data.model.employee.ShiftDayState
import pro.lornefen.app.data.model.employee.ShiftsResponse

@RunWith(RobolectricTestRunner::class)
class ShiftsUiStateTest {
    @Test
    fun dayStateWeighsFactsPlansAndTheBusinessToday() {
        val plans = listOf("2026-07-01", "2026-07-02", "2026-07-20").map { PlannedShiftItem(date = it) }
        val state = ShiftsUiState(
            month = YearMonth.of(2026, 7),
            shifts = ShiftsResponse(calendar = mapOf("2026-07-01" to ShiftDay())),
            schedule = MySchedule(businessToday = "2026-07-10", shifts = plans),
        )
        // 2026-07-01 is both planned and in the calendar, and the fact wins.
        assertEquals(ShiftDayState.FACT, state.dayState("2026-07-01"))
        // A plan before the business today of 2026-07-10, with no fact, counts as missed.
        assertEquals(ShiftDayState.MISSED, state.dayState("2026-07-02"))
        // 2026-07-20 lies after the business today, so it stays planned; 2026-07-21 has neither a
        // plan nor a fact.
        assertEquals(ShiftDayState.PLANNED, state.dayState("2026-07-20"))
        assertEquals(ShiftDayState.NONE, state.dayState("2026-07-21"))
        // Before the schedule arrives no plan counts as missed.
        assertEquals(ShiftDayState.PLANNED, state.copy(schedule = MySchedule(shifts = plans)).dayState("2026-07-02"))
    }
}
