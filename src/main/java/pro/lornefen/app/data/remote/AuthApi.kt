/*
 * Retrofit login call: posts email and password as a LoginRequest and gets an AuthSession inside
 * ApiResponse.
 */
package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.auth.AuthSession
import pro.lornefen.app.data.model.common.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface AuthApi {
    @POST("/api/auth/mobile/login")
    suspend fun login(@Body body: LoginRequest): ApiResponse<AuthSession>
}
