/*
 * Drives the employee dashboard for one selected month. Each load fetches that month's dashboard
 * from the payroll service and writes the loading flag, the result or an error into one state
 * flow. The navigation methods change the month in state first and then call load, which reads the
 * month back.
 */
package pro.lornefen.app.feature.employee.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.lornefen.app.core.util.EmployeeMonth
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.feature.employee.employeeErrorMessage

class EmployeeDashboardViewModel(
    private val payroll: PayrollService,
    private val clock: Clock = Clock.systemUTC(),
    private val orgTimezone: () -> String? = { null },
) : ViewModel() {

    // The month and today's date come from the injected clock, so a test can fix both.
    private val _state = MutableStateFlow(
        DashboardUiState(
            month = EmployeeMonth.current(clock),
            today = orgToday(orgTimezone(), clock),
        ),
    )
    val state: StateFlow<DashboardUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // The month is read once and captured by the coroutine, so the request matches the month
        // this load started with.
        val month = _state.value.month
        // The forward flag and today's date are recomputed on every load, so they follow the clock
        // rather than the time of construction.
        _state.update {
            it.copy(
                isLoading = true,
                error = null,
                canGoNext = EmployeeMonth.canGoNext(month, clock),
                today = orgToday(orgTimezone(), clock),
            )
        }
        // A newer load cancels the one in flight, so an older month's answer cannot land.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                val dashboard = payroll.fetchDashboard(EmployeeMonth.format(month))
                _state.update { it.copy(isLoading = false, dashboard = dashboard, error = null) }
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so the catch below would otherwise record
                // a cancelled fetch as an error.
                throw e
            } catch (e: Exception) {
                // On failure the previous dashboard stays in state; only the loading flag and the
                // error change.
                _state.update { it.copy(isLoading = false, error = employeeErrorMessage(e)) }
            }
        }
    }

    fun goPrev() {
        _state.update { it.copy(month = it.month.minusMonths(1)) }
        load()
    }

    fun goNext() {
        // A refused move leaves the month unchanged and starts no fetch.
        if (!EmployeeMonth.canGoNext(_state.value.month, clock)) return
        _state.update { it.copy(month = it.month.plusMonths(1)) }
        load()
    }

    companion object {
        /**
         * The time zone lambda reads prefs on each call, so a changed setting applies from the
         * next load.
         */
        fun factory(container: AppContainer) = viewModelFactory {
            initializer {
                EmployeeDashboardViewModel(
                    payroll = container.payrollService(),
                    orgTimezone = { container.prefs.organizationTimezone },
                )
            }
        }
    }
}
