package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

/**
 * A scan waiting to be uploaded.
 * Every queued record carries the QR payload, the captured timestamps and a
 * [clientEventId].
 */
@Serializable
data class QueuedScan(
    val clientEventId: String,
    val payload: String,
    val profileId: String,
    val qrTimestamp: Long,
    val scannedAtIso: String,
    val attempts: Int = 0,
    val lastError: String? = null,
)
