package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.auth.PermissionsResponse
import pro.lornefen.app.data.model.common.ApiResponse
import retrofit2.http.GET

interface PermissionsApi {
    @GET("/api/auth/mobile/permissions")
    suspend fun permissions(): ApiResponse<PermissionsResponse>
}
