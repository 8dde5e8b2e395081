package pro.lornefen.app.data.service.real

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.lornefen.app.data.model.cashflow.AttachmentListResponse
import pro.lornefen.app.data.remote.ApiError
import pro.lornefen.app.data.remote.AttachmentApi
import pro.lornefen.app.data.remote.apiCall
import pro.lornefen.app.data.remote.apiCallNoData
import pro.lornefen.app.data.remote.mapHttpError
import pro.lornefen.app.data.service.AttachmentService
import retrofit2.HttpException

/**
 * Реальные вложения к транзакции.
 */
class RealAttachmentService(
    private val api: AttachmentApi,
    private val cacheDir: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : AttachmentService {

    override suspend fun listAttachments(transactionId: String): AttachmentListResponse =
        apiCall { api.list(RESOURCE, transactionId) }

    override suspend fun deleteAttachment(transactionId: String, attachmentId: String) {
        apiCallNoData { api.delete(RESOURCE, transactionId, attachmentId) }
    }

    override suspend fun downloadAttachment(
        transactionId: String,
        attachmentId: String,
        fileName: String,
        mode: String,
    ): File = withContext(io) {
        // Only transport failures map to NetworkError here; HTTP error statuses are handled after
        // the call returns.
        val response = try {
            api.raw(RESOURCE, transactionId, attachmentId, mode)
        } catch (e: IOException) {
            throw ApiError.NetworkError
        }
        if (!response.isSuccessful) {
            throw mapHttpError(HttpException(response))
        }
        // A successful response with no body is reported as DecodingError, not as an empty file.
        val responseBody = response.body() ?: throw ApiError.DecodingError
        // The mkdirs result is not checked; if the directory is still missing, createTempFile
        // below throws IOException.
        val dir = File(cacheDir, "attachments").apply { mkdirs() }
        // Write to a temp file first and move it into place only once the body is complete,
        // so an interrupted transfer never leaves a truncated file at the final cache path.
        // cacheFileName/sanitize keep the name path-segment safe (fileName is user-controlled).
        val dest = File(dir, cacheFileName(attachmentId, fileName))
        // The temp file sits in the same directory as dest, so renameTo normally stays on one file
        // system.
        val tmp = File.createTempFile("dl-", ".tmp", dir)
        try {
            responseBody.use { body ->
                body.byteStream().use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
            }
            // File.renameTo may refuse to overwrite an existing file on some platforms, so any old
            // copy is removed first.
            dest.delete()
            if (!tmp.renameTo(dest)) {
                // Rename can fail (e.g. across file systems); fall back to copying the completed temp file.
                tmp.copyTo(dest, overwrite = true)
                tmp.delete()
            }
        } finally {
            // On failure this discards the partial download. After a successful rename tmp no
            // longer exists, so this does nothing.
            tmp.delete()
        }
        // The same attachmentId and fileName always map to this path, so a repeat download
        // replaces the cached file.
        dest
    }

    companion object {
        const val RESOURCE = "transactions"
    }
}

/**
 * Makes a value safe to use as a file-name path component: neither the server `attachmentId`
 * nor the user-controlled file name is trusted. Any character outside a conservative
 * `[A-Za-z0-9А-Яа-яЁё._-]` allowlist (slash, backslash, NUL, quotes, `?`, …) is coerced to `_`,
 * runs of two or more dots collapse to a single `_`, runs of `_` collapse to one, the result is
 * trimmed of leading/trailing `_`, and only the last [maxLen] characters are kept. An empty result
 * falls back to [fallback] so the cache name never collapses to a bare separator/empty.
 */
internal fun sanitizeCacheComponent(
    raw: String,
    fallback: String,
    maxLen: Int = 80,
): String {
    // Order matters: dot runs and unsafe runs both become `_`, so underscore runs are collapsed
    // after them. For example, "../" becomes "" and then the fallback.
    val sanitized = raw
        .replace(CACHE_COMPONENT_UNSAFE, "_")
        // Neutralize `.` runs (path-traversal sequences like `..`); a single isolated `.` is
        // a legal filename character and is preserved so extensions (".jpg") still survive.
        .replace(CACHE_COMPONENT_DOT_RUN, "_")
        .replace(CACHE_COMPONENT_UNDERSCORE_RUN, "_")
        .trim('_')
        .takeLast(maxLen)
    return sanitized.ifEmpty { fallback }
}

/**
 * The trailing `+` turns a whole run of unsafe characters into one `_`. Cyrillic letters are kept.
 */
private val CACHE_COMPONENT_UNSAFE = Regex("[^A-Za-z0-9А-Яа-яЁё._-]+")

private val CACHE_COMPONENT_DOT_RUN = Regex("\\.{2,}")

private val CACHE_COMPONENT_UNDERSCORE_RUN = Regex("_{2,}")

internal fun cacheFileName(attachmentId: String, fileName: String): String {
    val idPart = sanitizeCacheComponent(attachmentId, fallback = "att")
    val namePart = sanitizeCacheComponent(fileName, fallback = "file")
    // Example: ("42", "my photo.jpg") gives "42-my_photo.jpg".
    return "$idPart-$namePart"
}
