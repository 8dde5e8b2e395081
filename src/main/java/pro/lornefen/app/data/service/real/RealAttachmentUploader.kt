/*
 * Uploads each staged file of a transaction in list order, one at a time, on the caller's
 * coroutine. Per file, uploadOne calls presign, then putToS3, then finalize. The API calls go
 * through apiCall, while the byte upload uses the separate rawClient on the io dispatcher. Any
 * exception from any step marks only that file as failed.
 */
package pro.lornefen.app.data.service.real

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pro.lornefen.app.data.model.cashflow.PresignRequest
import pro.lornefen.app.data.model.cashflow.StagedFile
import pro.lornefen.app.data.remote.AttachmentApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.service.AttachmentUploading

/**
 * S3-загрузки вложений через backend pre-signed URLs.
 *
 * Протокол:
 *   1. presign {filename, fileSize, mimeType}
 *      → { attachmentId, uploadUrl }
 *   2. PUT raw bytes на uploadUrl
 *   3. finalize по attachmentId
 *
 * Частичный фейл: если какой-то файл
 * упал до/во время PUT или на finalize — мы **возвращаем его имя**, не падаем. Оставшиеся
 * файлы продолжают грузиться. Вызывающий решает что делать с проблемными.
 */
class RealAttachmentUploader(
    private val api: AttachmentApi,
    private val rawClient: OkHttpClient,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : AttachmentUploading {

    override suspend fun uploadAll(
        transactionId: String,
        files: List<StagedFile>,
    ): List<String> {
        val failed = mutableListOf<String>()
        for (f in files) {
            try {
                uploadOne(transactionId, f)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Failures are reported by name, so two files with the same name give two equal
                // entries; an empty result means every file went through all three steps.
                failed += f.name
            }
        }
        return failed
    }

    private suspend fun uploadOne(transactionId: String, file: StagedFile) {
        val presign = apiCall {
            api.presign(
                resource = RESOURCE,
                resourceId = transactionId,
                body = PresignRequest(
                    fileName = file.name,
                    fileSize = file.size,
                    mimeType = file.mimeType,
                ),
            )
        }

        // Finalize runs only after the PUT returns normally; a failed PUT throws here, so the
        // attachment id from presign is never finalized.
        putToS3(presign.uploadUrl, file)

        apiCall {
            api.finalize(
                resource = RESOURCE,
                resourceId = transactionId,
                attachmentId = presign.attachmentId,
                body = ByteArray(0).toRequestBody("application/json".toMediaTypeOrNull()),
            )
        }
    }

    private suspend fun putToS3(url: String, file: StagedFile) {
        // The blocking execute call runs on the io dispatcher rather than on the caller's thread.
        withContext(io) {
            val req = Request.Builder()
                .url(url)
                .put(file.bytes.toRequestBody(file.mimeType.toMediaTypeOrNull()))
                .build()
            // use closes the response on both paths; a 403, for example, becomes IOException "S3
            // PUT failed: 403", which uploadAll catches.
            rawClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) return@withContext
                throw IOException("S3 PUT failed: ${resp.code}")
            }
        }
    }

    companion object {
        const val RESOURCE = "transactions"
    }
}
