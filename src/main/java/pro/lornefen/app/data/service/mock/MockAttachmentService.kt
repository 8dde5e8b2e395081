/*
 * Serves attachments for demo mode from an in-memory map, keyed by transaction id and seeded from
 * MockData, with a short delay before each call. Listing reads from that map and deleting removes
 * entries from it. Downloading never consults the map: it writes a small text file into the cache
 * directory, so any attachment id yields a file.
 */
package pro.lornefen.app.data.service.mock

import java.io.File
import kotlinx.coroutines.delay
import pro.lornefen.app.data.model.cashflow.AttachmentDto
import pro.lornefen.app.data.model.cashflow.AttachmentListResponse
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.service.AttachmentService
import pro.lornefen.app.data.service.real.cacheFileName

class MockAttachmentService(private val cacheDir: File) : AttachmentService {
    /**
     * Each seeded list is copied into a new mutable list, so deletions change only this instance's
     * store and leave MockData's lists as they were.
     */
    private val store: MutableMap<String, MutableList<AttachmentDto>> =
        MockData.cashflowAttachments.mapValues { it.value.toMutableList() }.toMutableMap()

    override suspend fun listAttachments(transactionId: String): AttachmentListResponse {
        delay(150)
        return AttachmentListResponse(attachments = store[transactionId].orEmpty().toList(), storageConfigured = true)
    }

    override suspend fun downloadAttachment(
        transactionId: String,
        attachmentId: String,
        fileName: String,
        mode: String
    ): File {
        delay(300)
        val dir = File(cacheDir, "attachments").also { it.mkdirs() }
        val file = File(dir, cacheFileName(attachmentId, fileName))
        file.writeText("LorneFen demo attachment: $fileName")
        return file
    }

    override suspend fun deleteAttachment(transactionId: String, attachmentId: String) {
        delay(150)
        // A transaction with no entry gives false, so an unknown transaction and an unmatched id
        // both end in NotFound.
        val removed = store[transactionId]?.removeAll { it.id == attachmentId } ?: false
        if (!removed) throw ApiError.NotFound
    }
}
