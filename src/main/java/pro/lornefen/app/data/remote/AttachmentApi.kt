/*
 * Retrofit calls for files attached to a resource, addressed by the resource name and resourceId
 * in the path. list and presign work on the resource as a whole. finalize, delete and raw address
 * one attachment under it by attachmentId. Each call except raw yields its result inside
 * ApiResponse.
 */
package pro.lornefen.app.data.remote

import kotlinx.serialization.json.JsonElement
import okhttp3.RequestBody
import okhttp3.ResponseBody
import pro.lornefen.app.data.model.cashflow.AttachmentListResponse
import pro.lornefen.app.data.model.cashflow.FinalizeResponse
import pro.lornefen.app.data.model.cashflow.PresignRequest
import pro.lornefen.app.data.model.cashflow.PresignResponse
import pro.lornefen.app.data.model.common.ApiResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/** Бэкенд /api/attachments/{resource}/{resourceId} (presigned-flow). */
interface AttachmentApi {
    @GET("/api/attachments/{resource}/{resourceId}")
    suspend fun list(
        @Path("resource") resource: String,
        @Path("resourceId") resourceId: String,
    ): ApiResponse<AttachmentListResponse>

    @POST("/api/attachments/{resource}/{resourceId}")
    suspend fun presign(
        @Path("resource") resource: String,
        @Path("resourceId") resourceId: String,
        @Body body: PresignRequest,
    ): ApiResponse<PresignResponse>

    /**
     * The body is a ready-made OkHttp RequestBody, so no converter serializes it, and its bytes
     * and media type are whatever the caller built.
     */
    @PUT("/api/attachments/{resource}/{resourceId}/{attachmentId}")
    suspend fun finalize(
        @Path("resource") resource: String,
        @Path("resourceId") resourceId: String,
        @Path("attachmentId") attachmentId: String,
        @Body body: RequestBody,
    ): ApiResponse<FinalizeResponse>

    @DELETE("/api/attachments/{resource}/{resourceId}/{attachmentId}")
    suspend fun delete(
        @Path("resource") resource: String,
        @Path("resourceId") resourceId: String,
        @Path("attachmentId") attachmentId: String,
    ): ApiResponse<JsonElement>

    @Streaming
    @GET("/api/attachments/{resource}/{resourceId}/{attachmentId}/raw")
    suspend fun raw(
        @Path("resource") resource: String,
        @Path("resourceId") resourceId: String,
        @Path("attachmentId") attachmentId: String,
        @Query("mode") mode: String,
    ): Response<ResponseBody>
}
