package pro.lornefen.app.feature.employee.dashboard

import androidx.compose.runtime.Composable
import java.time.YearMonth
import pro.lornefen.app.data.service.mock.MockData

// Preview content for the dashboard, filled with mock data.
internal object `ComposableSingletons$EmployeeDashboardScreenKt` {

    /**
     * Regular preview: fixed month, next-month navigation off, mock dashboard data; the three
     * callbacks do nothing.
     */
    val `lambda$-1718282202`: @Composable () -> Unit = {
        val state = DashboardUiState(
            month = YearMonth.of(2026, 6),
            canGoNext = false,
            dashboard = MockData.employeeDashboard,
        )
        DashboardContent(state, "Мишен Контрол", "Ресторан Бриз", {}, {}, {})
    }

    /**
     * Same state with an error set, so the dashboard and the error are both non-null at once.
     */
    val `lambda$-1000551539`: @Composable () -> Unit = {
        val state = DashboardUiState(
            month = YearMonth.of(2026, 6),
            canGoNext = false,
            dashboard = MockData.employeeDashboard,
            error = "Нет соединения с сервером",
        )
        DashboardContent(state, "Мишен Контрол", "Ресторан Бриз", {}, {}, {})
    }
}
