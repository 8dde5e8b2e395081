/*
 * Serves fixed sample payroll data through the PayrollService interface. Each call waits briefly
 * with a coroutine delay, then returns a shared MockData value. Month arguments are ignored. Only
 * fetchMySchedule uses its inputs, trimming the stored schedule to a date window.
 */
package pro.lornefen.app.data.service.mock

import java.time.LocalDate
import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.PlannedShiftItem
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.data.service.PayrollService

class MockPayrollService : PayrollService {

    override suspend fun fetchProfile(): EmployeeProfile {
        delay(300)
        return MockData.employeeProfile
    }

    override suspend fun fetchDashboard(month: String): EmployeeDashboard {
        delay(300)
        return MockData.employeeDashboard
    }

    override suspend fun fetchShifts(month: String): ShiftsResponse {
        delay(300)
        return MockData.employeeShifts
    }

    override suspend fun fetchQr(): QrPayload {
        delay(100)
        return MockData.employeeQr
    }

    override suspend fun fetchMySchedule(start: String, days: Int): MySchedule {
        delay(150)
        // Keep shifts whose ISO date falls in [start, start + days)
        val end = LocalDate.parse(start).plusDays(days.toLong()).toString()
        // Plain string comparison works because ISO dates sort in calendar order. A 3-day window
        // keeps start, start+1 and start+2.
        val filtered = MockData.mySchedule.shifts.filter { item: PlannedShiftItem -> item.date >= start && item.date < end }
        // businessToday passes through unchanged, whatever the window.
        return MySchedule(
            businessToday = MockData.mySchedule.businessToday,
            shifts = filtered,
        )
    }
}
