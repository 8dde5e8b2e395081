package pro.lornefen.app.feature.employee.dashboard

import android.os.Looper
import java.math.BigDecimal
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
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
import pro.lornefen.app.data.service.mock.MockPayrollService

@RunWith(RobolectricTestRunner::class)
class EmployeeDashboardTest {
    @Test
    fun monthStepsBackAndForwardButNotPastTheCurrentMonth() {
        val clock = Clock.fixed(Instant.parse("2026-07-15T10:00:00Z"), ZoneOffset.UTC)
        val vm = EmployeeDashboardViewModel(MockPayrollService(), clock)
        fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        settle()
        assertFalse(vm.state.value.canGoNext)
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
        assertEquals(listOf(DashItem.Greeting, DashItem.MonthRow, DashItem.Stats), dashboardItems(EmployeeDashboard()))
    }
}
