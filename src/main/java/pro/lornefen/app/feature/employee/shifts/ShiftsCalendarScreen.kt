/*
 * Draws an employee's shifts for one month. ShiftsCalendarScreen gets its ViewModel from a factory
 * built on LocalAppContainer, collects the state with lifecycle awareness, reads the currency from
 * prefs, and passes the state and the ViewModel's actions to ShiftsContent. ShiftsContent holds no
 * state of its own and picks one of three views: a full-screen error, a loading view, or the
 * loaded content. The loaded content is a scrollable pull-to-refresh column. It holds an optional
 * month error, the month header, the calendar card with its legend and schedule error, the
 * upcoming shifts, and a summary card. The previews feed fixed states into ShiftsContent.
 */
package pro.lornefen.app.feature.employee.shifts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.YearMonth
import java.util.Locale
import pro.lornefen.app.core.theme.LorneFenTheme
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.countLabel
import pro.lornefen.app.core.util.monthYearLabel
import pro.lornefen.app.core.util.parseDateFlexible
import pro.lornefen.app.core.util.rateLabel
import pro.lornefen.app.core.util.upcomingDayLabel
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.ShiftSummary
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.feature.employee.components.InlineErrorRow
import pro.lornefen.app.feature.employee.components.MonthHeader
import pro.lornefen.app.feature.employee.employeeCurrency
import pro.lornefen.app.navigation.LocalAppContainer

@Composable
fun ShiftsCalendarScreen(
    modifier: Modifier = Modifier,
    model: ShiftsViewModel = viewModel(
        factory = ShiftsViewModel.factory(LocalAppContainer.current),
    ),
) {
    // Collection stops while the lifecycle is below STARTED, so a hidden screen does not recompose
    // on new state.
    val state by model.state.collectAsStateWithLifecycle()
    val container = LocalAppContainer.current
    // Keyed on the container, so the currency is read from prefs once per container, not on every
    // recomposition.
    val currency = remember(container) { employeeCurrency(container.prefs) }
    // Pull-to-refresh and the month error's retry both call load. A failed schedule gets its own
    // retrySchedule, so the month is not reloaded for it.
    ShiftsContent(
        state = state,
        onPrev = model::goPrev,
        onNext = model::goNext,
        onRefresh = model::load,
        onRetrySchedule = model::retrySchedule,
        modifier = modifier,
        currency = currency,
    )
}

/**
 * Содержимое экрана смен без привязки к ViewModel.
 *
 * @param currency код валюты для ставки роли ([rateLabel]) в [SummaryCard];
 *   по умолчанию `"RUB"`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShiftsContent(
    state: ShiftsUiState,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onRefresh: () -> Unit,
    onRetrySchedule: () -> Unit,
    modifier: Modifier = Modifier,
    currency: String = "RUB",
) {
    // The order of checks matters. The full-screen error appears only when no shifts are loaded
    // yet. If shifts exist and error is also set, as in ShiftsStaleMonthErrorPreview, the loaded
    // content stays and the error is shown inline.
    val shifts = state.shifts
    val mainError = state.error
    if (shifts == null && mainError != null) {
        ErrorState(mainError, onRefresh, modifier)
    } else if (shifts == null) {
        LoadingState(modifier)
    } else {
        // The refresh indicator follows state.isLoading, so it spins during any load while shifts
        // are on screen.
        PullToRefreshBox(
            isRefreshing = state.isLoading,
            onRefresh = onRefresh,
            modifier = modifier.fillMaxSize(),
        ) {
            // PullToRefreshBox reacts to nested scroll, so the column must scroll or the pull
            // gesture is never delivered.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shown above the stale month. Its retry spinner uses the same isLoading flag as
                // the pull indicator.
                mainError?.let { reason ->
                    GlassCard(modifier = Modifier.fillMaxWidth()) {
                        InlineErrorRow(
                            reason = reason,
                            onRetry = onRefresh,
                            isRetrying = state.isLoading,
                        )
                    }
                }
                // The header only reads canGoNext; the limit on moving forward is decided in the
                // state.
                MonthHeader(
                    label = monthYearLabel(state.month),
                    canGoNext = state.canGoNext,
                    onPrev = onPrev,
                    onNext = onNext,
                )
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    // Passes state::dayState as a bound reference, so the grid asks the state
                    // about each day rather than getting a precomputed map.
                    CalendarGrid(
                        month = state.month,
                        calendar = shifts.calendar,
                        block = shifts.block,
                        today = state.today,
                        dayState = state::dayState,
                    )
                    // The legend appears only when there is at least one planned shift, because
                    // otherwise there is nothing for it to explain.
                    if (state.plannedByDate.isNotEmpty()) {
                        CalendarLegend(modifier = Modifier.padding(top = 12.dp))
                    }
                    // Independent of the month error, so both error rows can be visible at once.
                    state.scheduleError?.let { reason ->
                        ScheduleErrorRow(
                            reason = reason,
                            isRetrying = state.isScheduleLoading,
                            onRetry = onRetrySchedule,
                        )
                    }
                }
                // The card is left out completely when the list is empty, not shown as an empty
                // card.
                if (state.upcoming.isNotEmpty()) {
                    UpcomingShiftsCard(
                        upcoming = state.upcoming,
                        businessToday = state.businessToday,
                    )
                }
                // Always shown. If every summary field is null and the role is null, the card
                // renders with an empty metrics row.
                SummaryCard(shifts.summary, shifts.role, currency)
            }
        }
    }
}

/**
 * Ошибка загрузки запланированных смен. Показывается внутри карточки
 * календаря и не скрывает уже загруженные фактические смены. Тот же
 * [InlineErrorRow], что и для ошибки месяца, но со своим текстом.
 */
@Composable
private fun ScheduleErrorRow(
    reason: String,
    isRetrying: Boolean,
    onRetry: () -> Unit,
) {
    // The top padding separates the row from the grid or legend above it. The label replaces the
    // default text of InlineErrorRow.
    InlineErrorRow(
        reason = reason,
        onRetry = onRetry,
        isRetrying = isRetrying,
        modifier = Modifier.padding(top = 12.dp),
        label = "Не удалось загрузить график",
    )
}

/**
 * Список ближайших запланированных смен под календарём. Смена на
 * [businessToday] помечается как сегодняшняя.
 */
@Composable
private fun UpcomingShiftsCard(
    upcoming: List<PlannedShiftItem>,
    businessToday: String,
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "БЛИЖАЙШИЕ СМЕНЫ",
            modifier = Modifier.padding(bottom = 8.dp),
            color = fmTextSecondary,
            style = MaterialTheme.typography.labelLarge,
        )
        // Dividers go only between rows: index 0 gets none, so three items get two dividers.
        upcoming.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(modifier = Modifier.padding(vertical = 10.dp))
            // Plain string equality. Today is marked only if item.date and businessToday use
            // exactly the same format.
            UpcomingShiftRow(item = item, isToday = item.date == businessToday)
        }
    }
}

@Composable
private fun UpcomingShiftRow(item: PlannedShiftItem, isToday: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // If the date cannot be parsed, the raw string is shown, so the row never ends up
            // without a date.
            val dateLabel = parseDateFlexible(item.date)?.let { upcomingDayLabel(it) } ?: item.date
            // Сегодняшняя смена помечается суффиксом к дате.
            Text(
                text = if (isToday) "$dateLabel · сегодня" else dateLabel,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            item.roleLabel?.let { role ->
                Text(role, color = fmTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Time and slot are right-aligned, opposite the date and role, because of SpaceBetween on
        // the row.
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.timeLabel, style = MaterialTheme.typography.bodyLarge)
            item.slotLabel?.let { slot ->
                Text(slot, color = fmTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun SummaryCard(summary: ShiftSummary, role: EmployeeRole?, currency: String) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        // Название роли и ставка в одной строке.
        if (role != null) {
            // This row is drawn only when a role is known. Without one the card starts directly
            // with the metrics.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(role.name, style = MaterialTheme.typography.titleSmall)
                Text(
                    rateLabel(role, currency),
                    color = fmAccent,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each metric is added only when its value is non-null, so the row shrinks to whatever
            // fields the response filled in.
            summary.totalShifts?.let { Metric("Смен", countLabel(it)) }
            // Locale.US forces a dot as the decimal separator whatever the device locale is. For
            // example, 96.0 becomes "96.0" and 7.5 becomes "7.5".
            summary.totalHours?.let { Metric("Часов", "%.1f".format(Locale.US, it)) }
            summary.workedDays?.let { Metric("Дней", countLabel(it)) }
            // normDays is an integer and is printed as is, for example 22 becomes "22", without
            // countLabel.
            summary.normDays?.let { Metric("Норма", it.toString()) }
        }
    }
}

@Composable
private fun Metric(label: String, value: String) {
    // The value sits above its label, so the number is read first.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(value, style = MaterialTheme.typography.titleSmall)
        Text(label, color = fmTextSecondary, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A loaded month with every summary metric filled in, no role, and no planned shifts.
 */
@Preview
@Composable
private fun ShiftsPreview() {
    LorneFenTheme {
        ShiftsContent(
            state = ShiftsUiState(
                month = YearMonth.of(2026, 6),
                shifts = ShiftsResponse(
                    calendar = emptyMap(),
                    summary = ShiftSummary(
                        totalShifts = 12.0,
                        totalHours = 96.0,
                        workedDays = 12.0,
                        normDays = 22,
                    ),
                ),
            ),
            onPrev = {},
            onNext = {},
            onRefresh = {},
            onRetrySchedule = {},
        )
    }
}

/**
 * A month that has shifts plus an error, which shows the inline error above the stale data instead
 * of the full-screen error.
 */
@Preview
@Composable
private fun ShiftsStaleMonthErrorPreview() {
    LorneFenTheme {
        ShiftsContent(
            state = ShiftsUiState(
                month = YearMonth.of(2026, 6),
                shifts = ShiftsResponse(calendar = emptyMap(), summary = ShiftSummary()),
                error = "Нет соединения с сервером",
            ),
            onPrev = {},
            onNext = {},
            onRefresh = {},
            onRetrySchedule = {},
        )
    }
}

/**
 * Only the schedule request failed, so the error row appears inside the calendar card while the
 * month stays visible.
 */
@Preview
@Composable
private fun ShiftsScheduleErrorPreview() {
    LorneFenTheme {
        ShiftsContent(
            state = ShiftsUiState(
                month = YearMonth.of(2026, 6),
                shifts = ShiftsResponse(calendar = emptyMap(), summary = ShiftSummary()),
                scheduleError = "Нет соединения с сервером",
            ),
            onPrev = {},
            onNext = {},
            onRefresh = {},
            onRetrySchedule = {},
        )
    }
}
