package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.data.model.employee.EmployeeDashboard
import pro.lornefen.app.data.model.employee.EmployeeProfile
import pro.lornefen.app.data.model.employee.MySchedule
import pro.lornefen.app.data.model.employee.QrPayload
import pro.lornefen.app.data.model.employee.ShiftsResponse
import retrofit2.http.GET
import retrofit2.http.Query

/** Бэкенд /api/payroll: кабинет сотрудника. month — "yyyy-MM", start — "yyyy-MM-dd". */
interface PayrollApi {
    @GET("/api/payroll/me/profile")
    suspend fun profile(): ApiResponse<EmployeeProfile>

    @GET("/api/payroll/me/dashboard")
    suspend fun dashboard(@Query("month") month: String): ApiResponse<EmployeeDashboard>

    @GET("/api/payroll/me/shifts")
    suspend fun shifts(@Query("month") month: String): ApiResponse<ShiftsResponse>

    @GET("/api/payroll/qr")
    suspend fun qr(): ApiResponse<QrPayload>

    @GET("/api/payroll/me/schedule")
    suspend fun schedule(@Query("start") start: String, @Query("days") days: Int): ApiResponse<MySchedule>
}
