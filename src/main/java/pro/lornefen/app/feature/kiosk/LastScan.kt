package pro.lornefen.app.feature.kiosk

/** The most recent scan. */
internal data class LastScan(
    val action: String?,
    val time: String,
    val name: String?,
    val attendanceId: String,
    val atMs: Long,
)
