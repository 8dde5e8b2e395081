/*
 * Immutable kiosk screen snapshot, replaced through copy on each update; defaults mean idle,
 * online and zero counters.
 */
package pro.lornefen.app.feature.kiosk

data class KioskUiState(
    val outcome: KioskOutcome? = null,
    val busy: Boolean = false,
    val online: Boolean = true,
    val queueSize: Int = 0,
    val attentionCount: Int = 0,
    val lastContactIso: String? = null,
    val forcedLogout: Boolean = false,
)
