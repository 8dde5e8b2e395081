package pro.lornefen.app.core.attachments

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Снимок с камеры как вложение. Файл создаётся в cacheDir/camera и отдаётся камере
 * через общий для приложения FileProvider `${packageName}.fileprovider`.
 */
object CameraCapture {

    /** Штамп даты/времени для имени файла (yyyyMMdd_HHmmss). */
    private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.US)

    /** Подкаталог кэша для снимков. */
    const val DIR = "camera"

    /** Имя файла строится из штампа: «Фото_20260714_153022.jpg». */
    fun fileName(now: LocalDateTime): String = "Фото_${now.format(STAMP)}.jpg"

    /**
     * Создаёт путь к файлу для камеры и content-Uri на него через общий FileProvider.
     * Сам файл возвращается, чтобы вызывающий мог с ним работать напрямую.
     */
    @Throws(IOException::class)
    fun newTarget(context: Context, now: LocalDateTime = LocalDateTime.now()): Pair<File, Uri> {
        val dir = File(context.cacheDir, DIR)
        // Checking isDirectory first matters: mkdirs returns false for a directory that already
        // exists.
        if (!dir.isDirectory && !dir.mkdirs()) {
            throw IOException("Не удалось создать каталог для снимка")
        }
        // The name has one-second resolution, so two captures in the same second point at the same
        // file.
        val target = File(dir, fileName(now))
        // getUriForFile throws if cacheDir/camera is not covered by the provider's configured
        // paths.
        return target to FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            target,
        )
    }

    const val MIME = "image/jpeg"
}
