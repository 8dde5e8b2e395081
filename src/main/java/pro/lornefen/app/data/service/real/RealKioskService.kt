package pro.lornefen.app.data.service.real

import pro.lornefen.app.data.model.kiosk.KioskEventsAccepted
import pro.lornefen.app.data.model.kiosk.KioskEventsRequest
import pro.lornefen.app.data.model.kiosk.ScanRequest
import pro.lornefen.app.data.model.kiosk.ScanResult
import pro.lornefen.app.data.remote.KioskApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.KioskService

/**
 * Production [KioskService]. A thin adapter over `KioskApi`. The two operations can use
 * different API instances: [api] for the events endpoint and [scanApi] for the scan
 * endpoint. The [scanApi] parameter defaults to [api] when it is omitted.
 *
 * Every call is a `suspend fun` that routes through the [apiCall] gateway.
 */
class RealKioskService(
    private val api: KioskApi,
    private val scanApi: KioskApi = api,
) : KioskService {

    /**
     * Uses scanApi, not api, so scans reach whichever instance was passed second; when only one
     * argument is given, both operations share api.
     */
    override suspend fun scan(req: ScanRequest): ScanResult =
        apiCall { scanApi.scan(req) }

    /**
     * Events always go to api, even when a separate scanApi was supplied at construction.
     */
    override suspend fun sendEvents(req: KioskEventsRequest): KioskEventsAccepted =
        apiCall { api.events(req) }
}
