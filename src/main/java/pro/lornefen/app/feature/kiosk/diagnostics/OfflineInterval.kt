package pro.lornefen.app.feature.kiosk.diagnostics

/** Интервал без сети; [toIso] == null — интервал ещё не закрыт. */
data class OfflineInterval(val fromIso: String, val toIso: String?, val minutes: Long)
