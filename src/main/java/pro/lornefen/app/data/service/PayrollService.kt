/*
 * Declares the employee cabinet calls: a dashboard and shifts per month, a schedule window set by
 * a start string plus a day count, the caller's own profile, and a QR payload; dates are passed as
 * plain strings.
 */
package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.ShiftsResponse

/** Кабинет сотрудника: дашборд + QR, расписание, собственный профиль. */
interface PayrollService {
    suspend fun fetchDashboard(month: String): EmployeeDashboard
    suspend fun fetchMySchedule(start: String, days: Int): MySchedule
    suspend fun fetchProfile(): EmployeeProfile

    /**
     * Смены за [month].
     */
    suspend fun fetchShifts(month: String): ShiftsResponse
    suspend fun fetchQr(): QrPayload
}
