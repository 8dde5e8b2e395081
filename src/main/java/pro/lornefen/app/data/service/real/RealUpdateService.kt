package pro.lornefen.app.data.service.real

import pro.lornefen.app.data.model.update.AndroidVersionInfo
import pro.lornefen.app.data.remote.VersionApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.UpdateService

/**
 * Production [UpdateService]. A thin `suspend` adapter over `VersionApi`; the call
 * routes through the [apiCall] gateway, matching the other real services.
 */
class RealUpdateService(
    private val api: VersionApi,
) : UpdateService {

    /**
     * Nothing is stored between calls; every check asks VersionApi again through apiCall, so
     * callers control how often it runs.
     */
    override suspend fun checkVersion(): AndroidVersionInfo =
        apiCall { api.checkVersion() }
}
