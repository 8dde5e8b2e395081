/*
 * Serializable data carrying a QR payload string plus an expiry value.
 */
package pro.lornefen.app.data.model.employee

import kotlinx.serialization.Serializable

/**
 * When serialized input lacks expiresAt, decoding falls back to 0.
 */
@Serializable
data class QrPayload(
    val payload: String,
    val expiresAt: Long = 0,
)
