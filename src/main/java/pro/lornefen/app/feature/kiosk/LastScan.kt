package pro.lornefen.app.feature.kiosk

/** The most recent scan. */
private data class LastScan(
    val action: String?,
    val time: String,
    val name: String?,
    val attendanceId: String,
    val atMs: Long,
)
