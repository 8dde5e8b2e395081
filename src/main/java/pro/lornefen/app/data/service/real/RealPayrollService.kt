/*
 * Maps each PayrollService method one-to-one onto a single PayrollApi call with its arguments
 * unchanged, so any error handling lies in apiCall rather than here.
 */
package pro.lornefen.app.data.service.real

import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.ShiftsResponse
import pro.lornefen.app.data.remote.PayrollApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.PayrollService

/**
 * Production [PayrollService]. A thin adapter over `PayrollApi`; every call is a
 * `suspend fun` that routes through the [apiCall] gateway.
 */
class RealPayrollService(
    private val api: PayrollApi,
) : PayrollService {

    override suspend fun fetchProfile(): EmployeeProfile =
        apiCall { api.profile() }

    /**
     * The month string reaches the API unchecked; this class does no parsing or validation, so its
     * format is whatever the API side accepts.
     */
    override suspend fun fetchDashboard(month: String): EmployeeDashboard =
        apiCall { api.dashboard(month) }

    /**
     * Takes the same unchecked month string as the dashboard call.
     */
    override suspend fun fetchShifts(month: String): ShiftsResponse =
        apiCall { api.shifts(month) }

    override suspend fun fetchQr(): QrPayload =
        apiCall { api.qr() }

    /**
     * Passes start and days straight through; zero or negative days are not rejected here.
     */
    override suspend fun fetchMySchedule(start: String, days: Int): MySchedule =
        apiCall { api.schedule(start, days) }
}
