/*
 * Serializable scan outcome: decoding needs action, attendanceId and time, while the other fields
 * fall back to null when missing.
 */
package pro.lornefen.app.data.model.kiosk

import kotlinx.serialization.Serializable

@Serializable
data class ScanResult(
    val action: String,
    val attendanceId: String,
    val employeeName: String? = null,
    val roleName: String? = null,
    val time: String,
    val workedMinutes: Int? = null,
)
