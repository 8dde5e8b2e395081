package pro.lornefen.app.feature.employee.shifts

import androidx.compose.runtime.Composable
import java.time.YearMonth
import pro.lornefen.app.data.service.mock.MockData

/** Превью экрана смен на моковых данных. */
internal object ShiftsCalendarScreenSlots {
    /** Ошибка загрузки смен при загруженном расписании. */
    val loadErrorPreview: @Composable () -> Unit = {
        val state = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            error = "Нет соединения с сервером",
            schedule = MockData.mySchedule
        )
        ShiftsContent(state, {}, {}, {}, {})
    }

    /** Ошибка загрузки расписания. */
    val scheduleErrorPreview: @Composable () -> Unit = {
        val state = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            scheduleError = "Нет соединения с сервером"
        )
        ShiftsContent(state, {}, {}, {}, {})
    }

    /** Расписание с ближайшими сменами, начиная с рабочего «сегодня». */
    val schedulePreview: @Composable () -> Unit = {
        val state = ShiftsUiState(
            month = YearMonth.of(2026, 6),
            isLoading = false,
            shifts = MockData.employeeShifts,
            schedule = MockData.mySchedule,
            upcoming = MockData.mySchedule.shifts
                .filter { it.date >= MockData.mySchedule.businessToday }
                .sortedWith(compareBy({ it.date }, { it.startMinutes }))
        )
        ShiftsContent(state, {}, {}, {}, {})
    }

}
