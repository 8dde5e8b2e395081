/*
 * Holds the dashboard screen's state for a selected month; only `month` is required, and `today`
 * defaults to `orgToday(null)`, evaluated whenever an instance omits it.
 */
package pro.lornefen.app.feature.employee.dashboard

import java.time.LocalDate
import java.time.YearMonth
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.data.model.employee.EmployeeDashboard

data class DashboardUiState(
    val month: YearMonth,
    val canGoNext: Boolean = false,
    val isLoading: Boolean = false,
    val dashboard: EmployeeDashboard? = null,
    val error: String? = null,
    val today: LocalDate = orgToday(null),
)
