/*
 * Holds an employee dashboard as one serializable value and recomputes the adjustment sum and the
 * latest payment from its lists on every read.
 */
package pro.lornefen.app.data.model.employee

import java.math.BigDecimal
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys; with no adjustments the sum is
 * zero, and with no payments lastPayment is null.
 */
@Serializable
data class EmployeeDashboard(
    val role: EmployeeRole? = null,                     // роль сотрудника
    val period: Period? = null,                         // период, если он задан
    val stats: EmployeeStats = EmployeeStats(),         // показатели сотрудника
    val recentShifts: List<Shift> = emptyList(),
    val adjustments: List<PayrollAdjustment> = emptyList(),
    val recentPayments: List<PayrollPayment> = emptyList(),
) {
    /** Сумма корректировок. */
    val adjustmentsTotal: BigDecimal
        get() = adjustments.fold(BigDecimal.ZERO) { acc, a -> acc + a.amount }

    /** Последняя выплата по дате. */
    val lastPayment: PayrollPayment?
        get() = recentPayments.maxByOrNull { it.date }
}
