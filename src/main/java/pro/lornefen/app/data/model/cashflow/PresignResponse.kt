/*
 * Serializable kotlinx.serialization model pairing an attachment ID with its upload URL.
 */
package pro.lornefen.app.data.model.cashflow

import kotlinx.serialization.Serializable

@Serializable
data class PresignResponse(
    val attachmentId: String,
    val uploadUrl: String,
)
