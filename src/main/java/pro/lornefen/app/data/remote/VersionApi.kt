/*
 * Retrofit interface that fetches Android version info wrapped in ApiResponse.
 */
package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.data.model.update.AndroidVersionInfo
import retrofit2.http.GET

interface VersionApi {
    /**
     * The leading slash resolves the path from the base URL's host root and drops any path in the
     * base URL.
     */
    @GET("/api/app/android/version")
    suspend fun checkVersion(): ApiResponse<AndroidVersionInfo>
}
