/*
 * Two diagnostics time windows: the current day or the last seven days.
 */
package pro.lornefen.app.feature.kiosk.diagnostics

enum class DiagnosticsPeriod {
    TODAY,
    LAST_7_DAYS,
}
