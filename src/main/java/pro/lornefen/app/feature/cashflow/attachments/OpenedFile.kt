/*
 * Pairs a local file with its MIME type string, compared by value.
 */
package pro.lornefen.app.feature.cashflow.attachments

import java.io.File

data class OpenedFile(
  val file: File,
  val mimeType: String,
)
