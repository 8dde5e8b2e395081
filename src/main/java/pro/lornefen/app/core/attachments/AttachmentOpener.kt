/*
 * Builds a content Uri for the file from the app's FileProvider and sends it as a view intent
 * through a chooser. Returns false only when no activity can handle the intent.
 */
package pro.lornefen.app.core.attachments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

/** Открывает файл во внешнем приложении через общий FileProvider; false, если открыть нечем. */
fun Context.openAttachment(file: File, mimeType: String): Boolean {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mimeType)
        // Lets the chosen app read the content Uri.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return try {
        startActivity(Intent.createChooser(view, "Открыть файл")); true
    } catch (_: ActivityNotFoundException) { false }
}
