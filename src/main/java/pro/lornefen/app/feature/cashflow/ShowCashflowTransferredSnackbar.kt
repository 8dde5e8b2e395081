/*
 * Shows a fixed snackbar saying an entry became a transfer, suspending until it is dismissed.
 */
package pro.lornefen.app.feature.cashflow

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCashflowTransferredSnackbar(hostState: SnackbarHostState) {
    hostState.showSnackbar("Проводка стала переводом")
}
