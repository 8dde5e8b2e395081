/*
 * Shows a fixed snackbar confirming a saved entry, suspending until it is dismissed.
 */
package pro.lornefen.app.feature.cashflow

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCashflowSavedSnackbar(hostState: SnackbarHostState) {
    hostState.showSnackbar("Проводка сохранена")
}
