/*
 * Holds everything the kiosk diagnostics screen shows, starting on today's period with loading
 * set, an empty summary and no error.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

import pro.lornefen.app.data.model.kiosk.AttentionItem
import pro.lornefen.app.data.model.kiosk.StoredEvent

data class DiagnosticsUiState(
    val period: DiagnosticsPeriod = DiagnosticsPeriod.TODAY,
    val loading: Boolean = true,
    val summary: DiagnosticsSummary = DiagnosticsSummary(0, 0.0, emptyMap(), null, null, emptyList(), 0L, 0),
    val queueSize: Int = 0,
    val attentionItems: List<AttentionItem> = emptyList(),
    val recentEvents: List<StoredEvent> = emptyList(),
    val uptimeMs: Long = 0L,
    val error: String? = null,
)
