package pro.lornefen.app.data.service.real

import pro.lornefen.app.data.model.auth.PermissionsResponse
import pro.lornefen.app.data.remote.PermissionsApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.PermissionsService

/**
 * Production [PermissionsService]. A thin `suspend` adapter over `PermissionsApi`;
 * the call routes through the [apiCall] gateway.
 */
class RealPermissionsService(
    private val api: PermissionsApi,
) : PermissionsService {

    /**
     * Nothing is cached here: each call issues a new request through apiCall, so callers decide
     * how often permissions are refetched.
     */
    override suspend fun fetchPermissions(): PermissionsResponse =
        apiCall { api.permissions() }
}
