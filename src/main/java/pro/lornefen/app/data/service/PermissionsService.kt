package pro.lornefen.app.data.service

import pro.lornefen.app.data.model.auth.PermissionsResponse

/**
 * Загрузка эффективных прав текущей роли.
 */
interface PermissionsService {
    /**
     * Takes no role argument. The rights returned belong to the current role.
     */
    suspend fun fetchPermissions(): PermissionsResponse
}
