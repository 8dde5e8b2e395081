/*
 * Declares suspend calls for a transaction's attachments, each addressed by transactionId plus
 * attachmentId, to list them, download one as a local File, and delete one.
 */
package pro.lornefen.app.data.service

import java.io.File

import pro.lornefen.app.data.model.cashflow.AttachmentListResponse
import pro.lornefen.app.data.remote.ApiError

/**
 * Вложения проведённых операций (list / download / delete).
 */
interface AttachmentService {
    suspend fun listAttachments(transactionId: String): AttachmentListResponse

    /** → файл вложения; mode по умолчанию download. */
    suspend fun downloadAttachment(
        transactionId: String,
        attachmentId: String,
        fileName: String,
        mode: String = "download",
    ): File

    /**
     * Within this interface, only delete declares ApiError.NotFound.
     */
    @Throws(ApiError.NotFound::class)
    suspend fun deleteAttachment(transactionId: String, attachmentId: String)
}
