package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.kiosk.KioskEventsAccepted
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult

/**
 * Контракт киоска.
 */
interface KioskService {
    /** Обработка скана. */
    suspend fun scan(req: ScanRequest): ScanResult

    /** Доставить батч событий. */
    suspend fun sendEvents(req: KioskEventsRequest): KioskEventsAccepted
}
