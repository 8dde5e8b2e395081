/*
 * Shows the employee home screen. EmployeeDashboardScreen collects the view model's state,
 * resolves the organization currency and hands both to the stateless DashboardContent.
 * DashboardContent chooses between the error screen, the spinner and the list. dashboardItems
 * flattens the dashboard into DashItem rows. The section titles that carry an anchor give the list
 * indexes that the payments and adjustments stat tiles scroll to. The row views format dates
 * relative to state.today and amounts in the chosen currency. The previews feed DashboardContent
 * mock data with callbacks that do nothing.
 */
package pro.lornefen.app.feature.employee.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.math.BigDecimal
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmGreen
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.util.countLabel
import pro.lornefen.app.core.util.formatAmount
import pro.lornefen.app.core.util.monthYearLabel
import pro.lornefen.app.core.util.rateLabel
import pro.lornefen.app.core.util.relativeDayLabel
import pro.lornefen.app.core.util.shiftRowLabel
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.PayrollAdjustment
import pro.lornefen.app.data.model.employee.PayrollPayment
import pro.lornefen.app.data.model.employee.Shift
import pro.lornefen.app.data.service.mock.MockData
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.feature.employee.components.InlineErrorRow
import pro.lornefen.app.feature.employee.components.MonthHeader
import pro.lornefen.app.feature.employee.employeeCurrency
import pro.lornefen.app.navigation.LocalAppContainer

/**
 * These anchors mark the section titles whose indexes dashboardItems' output is searched for. Only
 * the payments and adjustments sections get one.
 */
internal const val ANCHOR_PAYMENTS = "payments"
internal const val ANCHOR_ADJUSTMENTS = "adjustments"

/** Главная сотрудника: дашборд выбранного месяца. */
@Composable
fun EmployeeDashboardScreen(
    displayName: String?,
    organizationName: String?,
    vm: EmployeeDashboardViewModel = viewModel(
        factory = EmployeeDashboardViewModel.factory(LocalAppContainer.current),
    ),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state by vm.state.collectAsStateWithLifecycle()
    val container = LocalAppContainer.current
    // Keyed only on the container, so the currency is read from preferences once. A later change
    // is seen only after this leaves composition or the container changes.
    val currency = remember(container) { employeeCurrency(container.prefs) }
    // Null names become empty strings. An empty organization name then hides its line in
    // GreetingView.
    DashboardContent(
        state,
        displayName.orEmpty(),
        organizationName.orEmpty(),
        vm::goPrev,
        vm::goNext,
        vm::load,
        currency = currency,
    )
}

/** Rows of the dashboard list: greeting, month, role, stats, then one titled section per non-empty list. */
internal fun dashboardItems(dashboard: EmployeeDashboard): List<DashItem> = buildList {
    // Example: a dashboard with a role, two shifts, no payments and one adjustment produces
    // Greeting, MonthRow, Role, Stats, the "Смены" title, two ShiftRows, the "Корректировки" title
    // and one AdjustmentRow. That is 9 rows, with the adjustments title at index 7.
    add(DashItem.Greeting)
    add(DashItem.MonthRow)
    // The Role row exists only when role is non-null, so every later index moves by one depending
    // on it.
    dashboard.role?.let { add(DashItem.Role(it)) }
    add(DashItem.Stats)
    if (dashboard.recentShifts.isNotEmpty()) {
        // No anchor is passed here, so the shifts section is never a scroll target.
        add(DashItem.SectionTitle("Смены"))
        dashboard.recentShifts.forEach { add(DashItem.ShiftRow(it)) }
    }
    // Empty lists add neither a title nor rows, so the matching anchor is then missing from the
    // list.
    if (dashboard.recentPayments.isNotEmpty()) {
        add(DashItem.SectionTitle("Выплаты", ANCHOR_PAYMENTS))
        dashboard.recentPayments.forEach { add(DashItem.PaymentRow(it)) }
    }
    if (dashboard.adjustments.isNotEmpty()) {
        add(DashItem.SectionTitle("Корректировки", ANCHOR_ADJUSTMENTS))
        dashboard.adjustments.forEach { add(DashItem.AdjustmentRow(it)) }
    }
}

/**
 * Stateless, so previews can drive it directly. The order of the when branches matters: the error
 * screen is checked before the loading screen.
 */
@Composable
fun DashboardContent(
    state: DashboardUiState,
    displayName: String,
    organizationName: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    currency: String = "RUB",
) {
    val dashboard = state.dashboard
    when {
        // The full error screen appears only when no dashboard has ever loaded. With data present,
        // errors take the inline path below.
        dashboard == null && state.error != null -> ErrorState(state.error, onRetry, modifier)
        // A null dashboard with no error covers the time before the first load returns.
        dashboard == null -> LoadingState(modifier)
        else -> Column(modifier.fillMaxSize()) {
            // A failed reload keeps the last dashboard; the error sits above the list so the
            // scroll targets below keep their indexes.
            state.error?.let { reason ->
                InlineErrorRow(
                    reason = reason,
                    onRetry = onRetry,
                    isRetrying = state.isLoading,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
            // The rows are rebuilt only when a new dashboard instance arrives, not on every
            // recomposition.
            val items = remember(dashboard) { dashboardItems(dashboard) }
            // indexOfFirst returns -1 when the section is missing. For example, with no payments
            // this is -1, and the payments tile gets no handler.
            val paymentsIdx = items.indexOfFirst { it is DashItem.SectionTitle && it.anchor == ANCHOR_PAYMENTS }
            val adjustmentsIdx = items.indexOfFirst { it is DashItem.SectionTitle && it.anchor == ANCHOR_ADJUSTMENTS }
            // The list state lives inside this branch, so falling back to the loading or error
            // screen resets the scroll position.
            val listState = rememberLazyListState()
            val scope = rememberCoroutineScope()
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys combine position and row type. They stay unique because the index is
                // unique, but rows are identified by position, not by the data they show.
                itemsIndexed(items, key = { index, item -> "$index:${item::class.simpleName}" }) { _, item ->
                    // Draws the row of one item. adjustmentsIdx and paymentsIdx are scroll targets
                    // in the same list; a negative value means no tap handler is passed.
                    when (item) {
                        is DashItem.Greeting -> GreetingView(displayName = displayName, organizationName = organizationName)
                        is DashItem.MonthRow -> MonthHeader(
                            label = monthYearLabel(state.month),
                            canGoNext = state.canGoNext,
                            onPrev = onPrev,
                            onNext = onNext,
                        )
                        is DashItem.Role -> RoleCard(role = item.role, currency = currency)
                        is DashItem.Stats -> StatsGrid(
                            dashboard = dashboard,
                            currency = currency,
                            onAdjustmentsTap = if (adjustmentsIdx >= 0) {
                                // Keyed on scope, list state and index, so recompositions reuse one lambda
                                // until one of those changes.
                                remember(scope, listState, adjustmentsIdx) {
                                    {
                                        // animateScrollToItem suspends, so the tap only launches it in scope
                                        // instead of waiting for it.
                                        scope.launch {
                                            // The target is the section title's index, so the list
                                            // animates until that title is in view.
                                            listState.animateScrollToItem(
                                                adjustmentsIdx,
                                            )
                                        }
                                    }
                                }
                            } else {
                                // A negative index means StatsGrid gets no handler.
                                null
                            },
                            onPaymentsTap = if (paymentsIdx >= 0) {
                                // Same caching and scrolling as the adjustments handler, with paymentsIdx as
                                // the target.
                                remember(scope, listState, paymentsIdx) {
                                    {
                                        scope.launch {
                                            listState.animateScrollToItem(
                                                paymentsIdx,
                                            )
                                        }
                                    }
                                }
                            } else {
                                null
                            },
                        )
                        is DashItem.SectionTitle -> Text(text = item.text, style = MaterialTheme.typography.titleMedium)
                        is DashItem.ShiftRow -> ShiftRowView(
                            shift = item.shift,
                            paymentType = dashboard.role?.paymentType,
                            today = state.today,
                        )
                        is DashItem.PaymentRow -> PaymentRowView(payment = item.payment, currency = currency, today = state.today)
                        is DashItem.AdjustmentRow -> AdjustmentRowView(
                            adjustment = item.adjustment,
                            currency = currency,
                            today = state.today,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun GreetingView(displayName: String, organizationName: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The greeting is always shown, even when displayName is empty.
        Text("Здравствуйте, $displayName", style = MaterialTheme.typography.titleLarge)
        // A blank organization name hides the second line entirely.
        if (organizationName.isNotBlank()) {
            Text(organizationName, color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun RoleCard(role: EmployeeRole, currency: String) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Text(role.name, style = MaterialTheme.typography.titleSmall)
        // The rate text, in accent colour, comes from rateLabel using the same currency as the
        // amounts.
        Text(rateLabel(role, currency), color = fmAccent, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun StatsGrid(
    dashboard: EmployeeDashboard,
    currency: String,
    onAdjustmentsTap: (() -> Unit)?,
    onPaymentsTap: (() -> Unit)?,
) {
    val stats = dashboard.stats
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Смены", countLabel(stats.shiftsCount), Modifier.weight(1f))
            // When hoursTotal is null, the tile shows "—" instead of a count.
            StatTile("Часы", stats.hoursTotal?.let { countLabel(it) } ?: "—", Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            StatTile("Начислено", formatAmount(stats.accrued, currency), Modifier.weight(1f))
            StatTile("Баланс", formatAmount(stats.balance, currency), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hint appears only when lastPayment exists. The tile is tappable only when
            // DashboardContent found a payments section.
            StatTile(
                "Выплачено",
                formatAmount(stats.paid, currency),
                Modifier.weight(1f),
                hint = dashboard.lastPayment?.let { "последняя ${formatAmount(it.amount, currency)}" },
                onClick = onPaymentsTap,
            )
            // The adjustments figure comes from dashboard.adjustmentsTotal, not from stats like
            // the other tiles.
            StatTile(
                "Корректировки",
                formatAmount(dashboard.adjustmentsTotal, currency),
                Modifier.weight(1f),
                onClick = onAdjustmentsTap,
            )
        }
    }
}

@Composable
private fun StatTile(
    label: String,
    value: String,
    modifier: Modifier,
    hint: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when a handler exists, so tiles without a target show no ripple and
    // expose no click action.
    GlassCard(modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier) {
        Text(label, color = fmTextSecondary, style = MaterialTheme.typography.labelSmall)
        Text(value, style = MaterialTheme.typography.titleMedium)
        hint?.let { Text(it, color = fmTextSecondary, style = MaterialTheme.typography.labelSmall) }
    }
}

@Composable
private fun ShiftRowView(shift: Shift, paymentType: String?, today: LocalDate) {
    // shiftRowLabel can return null, and the value text is then empty. There is no colour
    // override, so the value uses the secondary colour.
    DashRow(relativeDayLabel(shift.date, today), shiftRowLabel(paymentType, shift.value).orEmpty(), null)
}

@Composable
private fun PaymentRowView(payment: PayrollPayment, currency: String, today: LocalDate) {
    // Payments are always shown in green.
    DashRow(relativeDayLabel(payment.date, today), formatAmount(payment.amount, currency), fmGreen)
}

@Composable
private fun AdjustmentRowView(adjustment: PayrollAdjustment, currency: String, today: LocalDate) {
    val date = relativeDayLabel(adjustment.date, today)
    // Only a negative amount is red; zero and positive amounts are green. For example, -500 is red
    // and 0 is green. A comment, when present, is appended to the date after " · ".
    DashRow(
        adjustment.comment?.let { "$date · $it" } ?: date,
        formatAmount(adjustment.amount, currency),
        if (adjustment.amount < BigDecimal.ZERO) fmRed else fmGreen,
    )
}

@Composable
private fun DashRow(title: String, value: String, valueColor: Color?) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // A null colour falls back to the secondary text colour.
        Text(value, color = valueColor ?: fmTextSecondary, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Regular preview: fixed month, next-month navigation off, mock dashboard data; the three
 * callbacks do nothing.
 */
@Preview
@Composable
private fun DashboardPreview() {
    val state = DashboardUiState(
        month = YearMonth.of(2026, 6),
        canGoNext = false,
        dashboard = MockData.employeeDashboard,
    )
    // Uses DashboardContent's default currency of "RUB". Its callbacks do nothing, so the month
    // buttons and retry are inert.
    DashboardContent(state, "Мишен Контрол", "Ресторан Бриз", {}, {}, {})
}

/**
 * Same state with an error set, so the dashboard and the error are both non-null at once.
 */
@Preview
@Composable
private fun DashboardErrorPreview() {
    val state = DashboardUiState(
        month = YearMonth.of(2026, 6),
        canGoNext = false,
        dashboard = MockData.employeeDashboard,
        error = "Нет соединения с сервером",
    )
    // With both a dashboard and an error set, this renders the inline error row above the list
    // instead of the full error screen.
    DashboardContent(state, "Мишен Контрол", "Ресторан Бриз", {}, {}, {})
}
