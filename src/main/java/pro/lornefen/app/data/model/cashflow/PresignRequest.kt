/*
 * Serializable kotlinx.serialization model holding a file's name, size and MIME type as one
 * payload.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class PresignRequest(
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
)
