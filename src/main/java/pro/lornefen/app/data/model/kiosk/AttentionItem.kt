/*
 * Serializable record of one attention entry; its kind, profile id, QR timestamp and ISO time are
 * required, and the other fields default to null when absent.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

@Serializable
data class AttentionItem(
    val id: String,
    val kind: AttentionKind,
    val profileId: String,
    val employeeName: String? = null,
    val qrTimestamp: Long,
    val action: String? = null,
    val attendanceId: String? = null,
    val atIso: String,
    val reason: String? = null
)
