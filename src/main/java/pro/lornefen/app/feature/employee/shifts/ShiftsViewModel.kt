package pro.lornefen.app.feature.employee.shifts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Clock
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.core.util.EmployeeMonth
import pro.lornefen.app.core.util.orgToday
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Employee shifts tab. Loads the month's planned shifts and, once they are in,
 * the employee's schedule plus the upcoming shifts list.
 */
class ShiftsViewModel(
    private val payroll: PayrollService,
    private val clock: Clock = Clock.systemUTC(),
    // Zone used to compute the anchor day of the upcoming shifts fetch.
    private val zone: ZoneId = ZoneId.systemDefault(),
    // Organization timezone used to compute the business "today".
    private val orgTimezone: () -> String? = { null },
) : ViewModel() {

    private var loadJob: Job? = null
    private var scheduleJob: Job? = null

    private val _state = MutableStateFlow(
        ShiftsUiState(
            month = EmployeeMonth.current(clock),
            today = orgToday(orgTimezone(), clock),
        ),
    )
    val state: StateFlow<ShiftsUiState> = _state.asStateFlow()

    init { load() }

    /** (Re)loads the month's planned shifts, then the schedule. */
    fun load() {
        val month = _state.value.month
        // Cancelling both jobs keeps a slower response for the previous month from overwriting the
        // new month's state. A schedule started by load runs inside loadJob, so cancelling it
        // stops that schedule too.
        loadJob?.cancel()
        scheduleJob?.cancel()
        _state.update {
            it.copy(
                canGoNext = EmployeeMonth.canGoNext(month, clock),
                isLoading = true, error = null,
                today = orgToday(orgTimezone(), clock),
                scheduleError = null, isScheduleLoading = false)
        }
        loadJob = viewModelScope.launch {
            try {
                val resp = payroll.fetchShifts(EmployeeMonth.format(month))
                _state.update { it.copy(isLoading = false, shifts = resp, error = null) }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled load ends quietly instead of showing an error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false, error = employeeErrorMessage(e)) }
                // The schedule is only fetched after the shifts loaded successfully.
                return@launch
            }
            // This runs inside loadJob, not scheduleJob, so only load() or the next load can
            // cancel it.
            loadSchedule(month)
        }
    }

    /** Reloads only the schedule part; ignored while it is already loading. */
    fun retrySchedule() {
        // The guard stops a second tap from cancelling a schedule fetch that is already running.
        if (_state.value.isScheduleLoading) return
        val month = _state.value.month
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch { loadSchedule(month) }
    }

    /**
     * Fetches the month's schedule and the upcoming shifts independently, so one
     * failing does not hide the other, and publishes both in a single update.
     */
    private suspend fun loadSchedule(month: YearMonth) {
        _state.update { it.copy(scheduleError = null, isScheduleLoading = true) }
        val scheduleResult = runCatching {
            // The first day of the month plus its length covers the whole month; a 30-day month
            // asks for 30 days from the 1st.
            payroll.fetchMySchedule(EmployeeMonth.format(month) + "-01", month.lengthOfMonth())
        }
        val scheduleFailure = scheduleResult.exceptionOrNull()
        // runCatching also catches cancellation, so it is rethrown here rather than shown as an
        // error.
        if (scheduleFailure is CancellationException) throw scheduleFailure
        val upcomingResult = runCatching {
            // The window starts one day before the local date, so it still covers the backend's
            // business today when that date is behind the device date. Earlier days are filtered
            // out below.
            val anchor = LocalDate.now(clock.withZone(zone)).minusDays(1).toString()
            val response = payroll.fetchMySchedule(anchor, 16)
            // Keep shifts from the backend's business today onwards, ordered by date and start time.
            response.shifts
                .filter { it.date >= response.businessToday }
                .sortedWith(compareBy({ it.date }, { it.startMinutes }))
        }
        val upcomingFailure = upcomingResult.exceptionOrNull()
        if (upcomingFailure is CancellationException) throw upcomingFailure
        // When both fetches fail, the month schedule's error is the one shown.
        val failure = scheduleFailure ?: upcomingFailure
        _state.update {
            it.copy(
                schedule = scheduleResult.getOrNull(),
                upcoming = upcomingResult.getOrElse { emptyList() },
                scheduleError = if (failure != null) employeeErrorMessage(failure) else null,
                isScheduleLoading = false,
            )
        }
    }

    /** Steps the calendar back one month and reloads. */
    fun goPrev() {
        // There is no lower bound on going back.
        _state.update { it.copy(month = it.month.minusMonths(1)) }
        load()
    }

    /** Steps the calendar forward one month (only when allowed) and reloads. */
    fun goNext() {
        if (!EmployeeMonth.canGoNext(_state.value.month, clock)) return
        _state.update { it.copy(month = it.month.plusMonths(1)) }
        load()
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ShiftsViewModel(
                    payroll = container.payrollService(),
                    orgTimezone = { container.prefs.organizationTimezone },
                )
            }
        }
    }
}
