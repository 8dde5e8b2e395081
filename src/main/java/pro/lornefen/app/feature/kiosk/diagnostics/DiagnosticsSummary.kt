package pro.lornefen.app.feature.kiosk.diagnostics

/**
 * Сводка диагностики.
 */
data class DiagnosticsSummary(
    val totalScans: Int,
    val successRate: Double,
    val failuresByType: Map<String, Int>,
    val latencyP50: Int?,
    val latencyP95: Int?,
    val offlineIntervals: List<OfflineInterval>,
    val offlineTotalMinutes: Long,
    val queuedOffline: Int = 0,
)
