package pro.lornefen.app.feature.employee.shifts

import androidx.compose.runtime.Composable
import java.time.YearMonth
import pro.lornefen.app.data.service.mock.MockData

/** Превью экрана смен на моковых данных. */
internal object ComposableSingletonsShiftsCalendarScreenKt {
    /** Ошибка загрузки смен при загруженном расписании. */
    val lambdaLoadError: @Composable () -> Unit = {
        val shit = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            error = "Нет соединения с сервером",
            schedule = MockData.mySchedule
        )
        ShiftsContent(shit, {}, {}, {}, {})
    }

    /** Ошибка загрузки расписания. */
    val lambdaScheduleError: @Composable () -> Unit = {
        val shift = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            scheduleError = "Нет соединения с сервером"
        )
        ShiftsContent(shift, {}, {}, {}, {})
    }

    /** Расписание с ближайшими сменами, начиная с рабочего «сегодня». */
    val lambdaSchedule: @Composable () -> Unit = {
        val shiftOidN = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            schedule = MockData.mySchedule,
            upcoming = MockData.mySchedule.shifts
                .filter { it.date >= MockData.mySchedule.businessToday }
                .sortedWith(compareBy({ it.date }, { it.startMinutes }))
        )
        ShiftsContent(shiftOidN, {}, {}, {}, {})
    }

}
