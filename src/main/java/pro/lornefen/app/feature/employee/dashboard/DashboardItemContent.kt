package pro.lornefen.app.feature.employee.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pro.lornefen.app.core.util.monthYearLabel
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.feature.employee.components.MonthHeader

/**
 * Draws the row at one index of items. adjustmentsIdx and paymentsIdx are scroll targets in the
 * same list; a negative value means no tap handler is passed.
 */
internal class DashboardItemContent(
    private val items: List<DashItem>,
    private val displayName: String,
    private val organizationName: String,
    private val state: DashboardUiState,
    private val onPrev: () -> Unit,
    private val onNext: () -> Unit,
    private val currency: String,
    private val dashboard: EmployeeDashboard,
    private val adjustmentsIdx: Int,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val paymentsIdx: Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // An index outside items throws before any row is drawn.
        when (val item = items[p2]) {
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
