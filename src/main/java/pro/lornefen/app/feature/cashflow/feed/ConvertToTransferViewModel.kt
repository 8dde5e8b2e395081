/*
 * Turns one transaction into a transfer: it loads the financial accounts, lets the screen pick a
 * counterpart account and type a target amount, then sends a single conversion request. Every step
 * of progress, each error and the final result go into one immutable state object that the screen
 * reads as a read-only StateFlow. Loading starts from init and can be run again, while submit
 * works from a snapshot of the state.
 */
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
import pro.lornefen.app.data.model.cashflow.ConvertToTransferRequest
import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * VM конверсии expense/income → transfer по **одной ноге**: запрос несёт единственный id
 * транзакции и парный счёт (`{ originIds: [id], counterpartAccountId, targetAmount? }`);
 * `targetAmount` передаётся только в кросс-валютном случае.
 */
class ConvertToTransferViewModel(
    tx: Transaction,
    private val cashflow: CashflowService,
) : ViewModel() {

    /**
     * Seeded with the transaction, so the state always has tx even before accounts arrive.
     */
    private val _state = MutableStateFlow(ConvertToTransferUiState(tx = tx))
    val state: StateFlow<ConvertToTransferUiState> = _state.asStateFlow()

    /**
     * Accounts start loading as soon as the view model is built.
     */
    init {
        load()
    }

    fun load() {
        // Clearing loadError here lets a retry hide the previous failure while loading runs.
        _state.update { it.copy(isLoading = true, loadError = null) }
        viewModelScope.launch {
            try {
                val accounts = cashflow.fetchAccounts()
                _state.update { it.copy(isLoading = false, accounts = accounts) }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope stops the coroutine and is not shown
                // as a load error.
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isLoading = false, loadError = employeeErrorMessage(e)) }
            }
        }
    }

    /**
     * Picking an account also clears any submit error left from an earlier attempt.
     */
    fun selectAccount(id: String) = _state.update {
        it.copy(counterpartAccountId = id, error = null)
    }

    /**
     * Stores the raw text only; turning it into targetAmount happens in the state class.
     */
    fun setTargetAmount(raw: String) = _state.update { it.copy(targetAmountInput = raw) }

    fun consumeError() = _state.update { it.copy(error = null) }

    fun submit() {
        // The request is built from this snapshot, so edits made after the tap do not change what
        // is sent.
        val current = _state.value
        // A tap is ignored whenever the state reports that it cannot submit.
        if (!current.canSubmit) return
        _state.update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                cashflow.convertToTransfer(
                    ConvertToTransferRequest(
                        transactionIds = listOf(current.tx.id),
                        counterpartAccountId = current.counterpartAccountId!!,
                        targetAmount = if (current.isCrossCurrency) current.targetAmount else null,
                    ),
                )
                // done is set only after the call returns without throwing.
                _state.update { it.copy(isSubmitting = false, done = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure isSubmitting is reset and done stays false, so the user can submit
                // again.
                _state.update { it.copy(isSubmitting = false, error = employeeErrorMessage(e)) }
            }
        }
    }

    companion object {
        fun factory(container: AppContainer, tx: Transaction): ViewModelProvider.Factory =
            viewModelFactory { initializer { ConvertToTransferViewModel(tx, container.cashflowService()) } }
    }
}
