/*
 * Shows a caller-supplied message as a snackbar, suspending until it is dismissed.
 */
package pro.lornefen.app.feature.cashflow

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCashflowSnackbar(hostState: SnackbarHostState, message: String) {
    hostState.showSnackbar(message)
}
