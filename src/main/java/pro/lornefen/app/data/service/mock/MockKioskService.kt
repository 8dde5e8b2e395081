/*
 * Simulates kiosk QR scans and event uploads for demo mode, choosing each scan's outcome from
 * substrings of the scanned payload. The clock is supplied as a function and read anew on every
 * scan, so a supplied clock controls the time stamped on each result.
 */
package pro.lornefen.app.data.service.mock

import java.time.Clock
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.kiosk.KioskEventsAccepted
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.KioskService

class MockKioskService(private val clock: () -> Clock = { Clock.systemDefaultZone() }) : KioskService {
    override suspend fun scan(req: ScanRequest): ScanResult {
        delay(300)
        val now = LocalTime.now(clock()).format(timeFormatter)
        // Branches are tested in order, so a payload containing both OUT and EXPIRED yields
        // clock_out. A payload matching none of the markers clocks in, and each successful scan
        // gets a fresh random attendance id.
        return when {
            req.payload.contains("OUT") -> ScanResult(
                action = "clock_out",
                attendanceId = "mock-" + UUID.randomUUID(),
                employeeName = "Иван Петров",
                roleName = "Бармен",
                time = now,
                workedMinutes = 485
            )
            req.payload.contains("EXPIRED") -> throw ApiError.ServerError(msg = "QR code expired", code = "QR_EXPIRED")
            req.payload.contains("UNKNOWN") -> throw ApiError.NotFound
            req.payload.contains("OFFLINE") -> throw ApiError.NetworkError
            req.payload.contains("AUTH") -> throw ApiError.Unauthorized
            else -> ScanResult(
                action = "clock_in",
                attendanceId = "mock-" + UUID.randomUUID(),
                employeeName = "Иван Петров",
                roleName = "Бармен",
                time = now
            )
        }
    }

    override suspend fun sendEvents(req: KioskEventsRequest): KioskEventsAccepted {
        delay(150)
        // Reports every sent event as accepted by returning the size of the request's event list.
        return KioskEventsAccepted(req.events.size, null)
    }

    // Initialized while the instance is built, so it is set before scan can read it even though it
    // is declared later; the pattern gives 24-hour time such as 14:05.
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
}
