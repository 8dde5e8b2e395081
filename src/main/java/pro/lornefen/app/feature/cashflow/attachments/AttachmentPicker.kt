/*
 * Turns byte counts into short Russian size labels and wraps the system document picker in a plain
 * "open picker" action. After the user picks a file, the file's name and size come from the
 * content provider, its MIME type from ContentResolver, and its whole content is read into memory.
 * All of these are then handed to onPicked.
 */
package pro.lornefen.app.feature.cashflow.attachments

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import pro.lornefen.app.core.attachments.AttachmentPolicy

/** Размер файла для людей: «512 Б», «12 КБ», «3,4 МБ». */
fun formatFileSize(bytes: Long): String = when {
    // Below 1024 the raw count is shown, so 512 gives "512 Б" and 1023 gives "1023 Б".
    bytes < 1024 -> "$bytes Б"
    // Integer division truncates, so 12800 bytes gives "12 КБ". From 1 MiB up, the Russian locale
    // prints a comma decimal: 3565158 bytes is about 3.4, giving "3,4 МБ".
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    else -> String.format(Locale("ru"), "%.1f МБ", bytes / (1024.0 * 1024.0))
}

/**
 * Системный выбор файла разрешённых [AttachmentPolicy] типов. Имя и размер читаются через
 * [OpenableColumns], тип — через ContentResolver. Возвращает действие «открыть выбор».
 */
@Composable
fun rememberAttachmentPicker(
    onPicked: (name: String, size: Long, mimeType: String, bytes: ByteArray) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // The launcher callback is registered once, and rememberUpdatedState lets it call the newest
    // onPicked.
    val currentOnPicked by rememberUpdatedState(onPicked)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val resolver = context.contentResolver
        // Falls back to the URI's last path segment, then to "file", when the provider reports no
        // display name.
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        // Only non-null columns override the defaults. A size of -1 marks "unknown".
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                if (!c.isNull(0)) name = c.getString(0)
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        // If no stream can be opened, the pick is dropped and onPicked is never called.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // When the provider gave no size, the number of bytes actually read is reported instead.
        currentOnPicked(name, if (size >= 0) size else bytes.size.toLong(), mimeType, bytes)
    }
    // remember keyed on the launcher gives callers a stable action that filters the picker to
    // AttachmentPolicy.ALLOWED_MIME.
    return remember(launcher) { { launcher.launch(AttachmentPolicy.ALLOWED_MIME.toTypedArray()) } }
}
