/*
 * Covers the employee dashboard view model's month navigation, using a fixed clock and a payroll
 * service whose answers arrive after delays that depend on the month. It also covers the pure
 * dashboardItems builder, which lays out the dashboard as a list of items. The navigation test
 * checks that the month cannot pass the current one, and that a late answer to an earlier request
 * does not overwrite the month asked for later.
 */
package pro.lornefen.app.feature.employee.dashboard

import android.os.Looper
import java.math.BigDecimal
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeRole
import pro.lornefen.app.data.model.employee.PayrollAdjustment
import pro.lornefen.app.data.model.employee.PayrollPayment
import pro.lornefen.app.data.model.employee.Shift
import pro.lornefen.app.data.service.PayrollService
import pro.lornefen.app.data.service.mock.MockPayrollService

@RunWith(RobolectricTestRunner::class)
class EmployeeDashboardTest {
    @Test
    fun monthStepsBackAndForwardButNotPastTheCurrentMonth() {
        // Fixed at 2026-07-15 UTC, so the current month is July 2026.
        val clock = Clock.fixed(Instant.parse("2026-07-15T10:00:00Z"), ZoneOffset.UTC)
        // June answers late: its answer must not land once May was asked for.
        val payroll = object : PayrollService by MockPayrollService() {
            override suspend fun fetchDashboard(month: String): EmployeeDashboard {
                delay(if (month == "2026-06") 1_000 else 100)
                // The role name echoes the month asked for, so the test can tell which answer
                // ended up in the state.
                return EmployeeDashboard(role = EmployeeRole(month))
            }
        }
        val vm = EmployeeDashboardViewModel(payroll, clock)
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle()
        assertFalse(vm.state.value.canGoNext)
        // Stepping forward from the current month leaves the month at July.
        vm.goNext()
        assertEquals(YearMonth.of(2026, 7), vm.state.value.month)
        vm.goPrev()
        settle()
        assertEquals(YearMonth.of(2026, 6), vm.state.value.month)
        assertTrue(vm.state.value.canGoNext)
        vm.goNext()
        settle()
        assertEquals(YearMonth.of(2026, 7), vm.state.value.month)
        assertFalse(vm.state.value.canGoNext)
        // Two steps back ask for June and then May. Within the two-second settle, May answers
        // after 100 ms and June after 1000 ms, so May's role stays only if June's answer is
        // discarded.
        vm.goPrev()
        vm.goPrev()
        settle()
        assertEquals(EmployeeRole("2026-05"), vm.state.value.dashboard?.role)
    }

    @Test
    fun itemsListSectionsWithAnchorsOnlyForWhatTheDashboardHolds() {
        val day = LocalDate.of(2026, 7, 1)
        val role = EmployeeRole("Бариста")
        val full = EmployeeDashboard(
            role = role,
            recentShifts = listOf(Shift(day)),
            adjustments = listOf(PayrollAdjustment(day, amount = BigDecimal.TEN)),
            recentPayments = listOf(PayrollPayment(day)),
        )
        // A full dashboard lays out the greeting, month, role and stats, then shifts, payments and
        // adjustments, each under its title; the payments and adjustments titles carry scroll
        // anchors.
        assertEquals(
            listOf(
                DashItem.Greeting, DashItem.MonthRow, DashItem.Role(role), DashItem.Stats,
                DashItem.SectionTitle("Смены"), DashItem.ShiftRow(Shift(day)),
                DashItem.SectionTitle("Выплаты", ANCHOR_PAYMENTS), DashItem.PaymentRow(PayrollPayment(day)),
                DashItem.SectionTitle("Корректировки", ANCHOR_ADJUSTMENTS),
                DashItem.AdjustmentRow(PayrollAdjustment(day, amount = BigDecimal.TEN)),
            ),
            dashboardItems(full),
        )
        // An empty dashboard keeps only the greeting, the month row and the stats.
        assertEquals(listOf(DashItem.Greeting, DashItem.MonthRow, DashItem.Stats), dashboardItems(EmployeeDashboard()))
    }
}
