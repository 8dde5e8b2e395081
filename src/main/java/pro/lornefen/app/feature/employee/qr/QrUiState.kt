/*
 * Holds the current QR payload and error message, either possibly null.
 */
package pro.lornefen.app.feature.employee.qr

data class QrUiState(val payload: String? = null, val error: String? = null)
