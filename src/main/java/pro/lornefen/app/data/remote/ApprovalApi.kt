/*
 * Retrofit calls for approvals: a filtered, paged list, one approval by id, and posting an action
 * to an approval by id, which answers with an Approval.
 */
package pro.lornefen.app.data.remote

import pro.lornefen.app.data.model.approval.Approval
import pro.lornefen.app.data.model.common.ApiResponse
import pro.lornefen.app.data.model.common.PaginatedResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Бэкенд /api/approvals (ответы в обёртке ApiResponse). */
interface ApprovalApi {
    /**
     * Every parameter is non-null, so status, search, limit and page are always sent, even when
     * search is an empty string.
     */
    @GET("/api/approvals")
    suspend fun list(
        @Query("status") status: String,
        @Query("search") search: String,
        @Query("limit") limit: Int,
        @Query("page") page: Int,
    ): ApiResponse<PaginatedResponse<Approval>>

    @GET("/api/approvals/{id}")
    suspend fun detail(@Path("id") id: String): ApiResponse<Approval>

    @POST("/api/approvals/{id}/actions")
    suspend fun action(@Path("id") id: String, @Body body: ActionRequest): ApiResponse<Approval>
}
