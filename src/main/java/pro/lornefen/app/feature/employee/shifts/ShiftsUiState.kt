package pro.lornefen.app.feature.employee.shifts

import java.time.LocalDate
import java.time.YearMonth
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.ShiftDayState
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.data.model.employee.classifyShiftDay

/**
 * Dates are string keys, so calendar keys, planned shift dates and dayState arguments must share
 * one format. plannedByDate regroups schedule on every access, once per dayState call. Until
 * schedule arrives, businessToday is "9999-12-31", an ISO date later than any real day. today
 * defaults to orgToday(null) at construction.
 */
data class ShiftsUiState(
    val month: YearMonth,
    val canGoNext: Boolean = false,
    val isLoading: Boolean = false,
    val shifts: ShiftsResponse? = null,
    val error: String? = null,
    val schedule: MySchedule? = null,
    val upcoming: List<PlannedShiftItem> = emptyList(),
    val today: LocalDate = orgToday(null),
    // Отдельное состояние загрузки "Ближайшие смены".
    val scheduleError: String? = null,
    val isScheduleLoading: Boolean = false,
) {
    /** Запланированные смены, сгруппированные по дате. Источник: [schedule]. */
    val plannedByDate: Map<String, List<PlannedShiftItem>>
        get() = schedule?.shifts?.groupBy { it.date } ?: emptyMap()

    /** Бизнес-сегодня от сервера. Если ещё не пришло — максимально далеко вперёд. */
    val businessToday: String get() = schedule?.businessToday ?: "9999-12-31"

    /**
     * Классификация дня календаря: учитывает записанные смены из [shifts].calendar
     * и запланированные смены из [plannedByDate].
     */
    fun dayState(date: String): ShiftDayState =
        classifyShiftDay(
            hasFact = shifts?.calendar?.containsKey(date) == true,
            hasPlan = plannedByDate.containsKey(date),
            date = date,
            businessToday = businessToday,
        )
}
