/*
 * Lists kiosk telemetry eventType names as lowercase snake_case compile-time string constants.
 */
package pro.lornefen.app.data.kiosk

/**
 * Каталог имён eventType телеметрии киоска.
 */
object KioskEventType {
    const val APP_START = "app_start"
    const val HEARTBEAT = "heartbeat"
    const val NET_OFFLINE = "net_offline"
    const val NET_ONLINE = "net_online"
    const val QUEUE_DRAINED = "queue_drained"
    /**
     * Scan outcome names share the scan_ prefix and cover success, offline queueing, expiry,
     * invalid, not found, no open shift, reported errors and queue write failures.
     */
    const val SCAN_EXPIRED = "scan_expired"
    const val SCAN_INVALID = "scan_invalid"
    const val SCAN_NO_OPEN_SHIFT = "scan_no_open_shift"
    const val SCAN_NOT_FOUND = "scan_not_found"
    const val SCAN_OK = "scan_ok"
    const val SCAN_QUEUED_OFFLINE = "scan_queued_offline"
    const val SCAN_REPORTED_ERROR = "scan_reported_error"
    const val SCAN_QUEUE_WRITE_FAILED = "scan_queue_write_failed"
    /**
     * The last three names cover camera errors, failed session refreshes and forced logouts.
     */
    const val CAMERA_ERROR = "camera_error"
    const val SESSION_REFRESH_FAILED = "session_refresh_failed"
    const val FORCED_LOGOUT = "forced_logout"
}
