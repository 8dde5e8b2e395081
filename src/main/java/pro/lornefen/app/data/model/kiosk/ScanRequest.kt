/*
 * Serializable kiosk scan message carrying the scanned payload, a client event id, device identity
 * and an optional scan time.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

@Serializable
data class ScanRequest(
    val payload: String,
    val clientEventId: String,
    val deviceId: String,
    val deviceName: String,
    val scannedAt: String? = null,
)
