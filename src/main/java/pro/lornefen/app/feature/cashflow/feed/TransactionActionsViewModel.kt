package pro.lornefen.app.feature.cashflow.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Holds the selected [Transaction] and owns the delete confirmation flow:
 * [requestDelete] shows the confirmation, [confirmDelete] calls
 * [CashflowService.deleteTransaction] and then sets [TransactionActionsUiState.needsRefresh].
 *
 * [requestDelete] (flipping to the confirmation view) is purely local UI
 * state -- it does not touch [CashflowService].
 */
class TransactionActionsViewModel(
    tx: Transaction,
    private val cashflow: CashflowService,
) : ViewModel() {

    private val _state = MutableStateFlow(TransactionActionsUiState(tx = tx))
    val state: StateFlow<TransactionActionsUiState> = _state.asStateFlow()

    /** Show the "really delete?" confirmation view (local UI only). */
    fun requestDelete() {
        _state.update { it.copy(confirmDelete = true) }
    }

    /** Back out of the confirmation view to the normal body. */
    fun cancelDelete() {
        _state.update { it.copy(confirmDelete = false) }
    }

    /** Clear the last error. */
    fun consumeError() {
        _state.update { it.copy(error = null) }
    }

    /** Clear the confirmation, error and needsRefresh flags. */
    fun reset() {
        _state.update { it.copy(confirmDelete = false, error = null, needsRefresh = false) }
    }

    /**
     * Runs only from the confirmation view; a second tap while deleting or after success is
     * ignored.
     */
    fun confirmDelete() {
        val current = _state.value
        // reset() never clears deleted, so once deleted this guard blocks any further delete of
        // the same transaction.
        if (!current.confirmDelete || current.isDeleting || current.deleted) return
        // Set before launching so a second call made before the coroutine runs already sees
        // isDeleting and returns.
        _state.update { it.copy(confirmDelete = false, isDeleting = true, error = null) }
        viewModelScope.launch {
            try {
                cashflow.deleteTransaction(current.tx.id)
                // needsRefresh is set on both success and failure; check deleted or error to tell
                // which.
                _state.update { it.copy(isDeleting = false, deleted = true, needsRefresh = true) }
            } catch (c: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing up as a delete
                // error.
                throw c
            } catch (e: Exception) {
                _state.update {
                    it.copy(isDeleting = false, error = employeeErrorMessage(e), needsRefresh = true)
                }
            }
        }
    }

    companion object {
        fun factory(container: AppContainer, tx: Transaction): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { TransactionActionsViewModel(tx, container.cashflowService()) }
            }
    }
}
