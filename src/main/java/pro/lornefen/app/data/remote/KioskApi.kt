/*
 * Retrofit calls for a kiosk device: posting a batch of events in one KioskEventsRequest, and
 * sending a QR scan, whose path lies under /api/payroll rather than /api/kiosk.
 */
package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.data.model.kiosk.KioskEventsAccepted
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * POST /api/kiosk/events — устройство присылает батч событий.
 */
interface KioskApi {
    @POST("/api/kiosk/events")
    suspend fun events(@Body body: KioskEventsRequest): ApiResponse<KioskEventsAccepted>

    /** QR-скан. */
    @POST("/api/payroll/qr/scan")
    suspend fun scan(@Body body: ScanRequest): ApiResponse<ScanResult>
}
