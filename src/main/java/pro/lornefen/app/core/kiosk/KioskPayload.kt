package pro.lornefen.app.core.kiosk

/**
 * Данные QR пропуска.
 */
data class KioskPayload(
    val profileId: String,
    val orgMembershipId: String,
    val timestamp: Long,
    /** Исходная строка QR. */
    val raw: String,
)
