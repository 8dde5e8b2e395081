package pro.lornefen.app.feature.kiosk

/** Фаза затемнения экрана киоска. */
internal enum class KioskDimPhase { FULL, DIMMED, SCREEN_OFF_ALLOWED }
