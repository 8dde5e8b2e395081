package pro.lornefen.app.feature.kiosk

/**
 * Failure shown when a scan can't be recorded.
 */
data class ScanFailure(
    val title: String,
    val hint: String?,
    val eventType: String,
    val retryable: Boolean,
    val forcedLogout: Boolean = false,
)
