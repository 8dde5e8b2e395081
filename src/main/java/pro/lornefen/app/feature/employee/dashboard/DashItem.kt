/*
 * Models each row kind of an employee dashboard list as a sealed type, so an exhaustive `when`
 * must handle every kind.
 */
package pro.lornefen.app.feature.employee.dashboard

import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.PayrollAdjustment
import pro.lornefen.app.data.model.employee.PayrollPayment
import pro.lornefen.app.data.model.employee.Shift

sealed interface DashItem {
    data object Greeting : DashItem
    data object MonthRow : DashItem
    data object Stats : DashItem
    /**
     * `anchor` is optional and defaults to null, so a title can be built from its text alone.
     */
    data class SectionTitle(val text: String, val anchor: String? = null) : DashItem
    data class Role(val role: EmployeeRole) : DashItem
    data class ShiftRow(val shift: Shift) : DashItem
    data class PaymentRow(val payment: PayrollPayment) : DashItem
    data class AdjustmentRow(val adjustment: PayrollAdjustment) : DashItem
}
