package pro.lornefen.app.core.update

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Скачивает APK обновления и проверяет его SHA-256. */
interface ApkDownloader {
    /** [onProgress] получает долю 0..1; при несовпадении SHA-256 бросает исключение с читаемым текстом. */
    suspend fun download(
        url: String,
        destination: File,
        expectedSha256: String,
        onProgress: (Float) -> Unit,
    ): File
}

/** Качает во временный файл рядом с destination и переносит его на место только после проверки хеша. */
class OkHttpApkDownloader(
    private val client: OkHttpClient = OkHttpClient(),
) : ApkDownloader {

    override suspend fun download(
        url: String,
        destination: File,
        expectedSha256: String,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        destination.parentFile?.mkdirs()
        val temp = File(destination.path + ".part")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Не удалось скачать обновление (HTTP ${response.code})")
                val body = response.body ?: throw IOException("Сервер не отдал файл обновления")
                val total = body.contentLength()
                var done = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            done += n
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                throw IOException("Файл обновления повреждён: контрольная сумма не совпала")
            }
            Files.move(temp.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            destination
        } catch (e: Exception) {
            temp.delete()
            throw e
        }
    }
}
