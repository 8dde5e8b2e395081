/*
 * Loads the account groups for the accounts screen and exposes them as a StateFlow of
 * AccountsUiState. Construction starts a first load, and load() can be called again as a retry.
 * Each load marks isLoading and clears error, then fetches in viewModelScope. On success it stores
 * the groups; on an exception it turns the exception into text through employeeErrorMessage.
 * factory() wires the view model to the container's CashflowService.
 */
package pro.lornefen.app.feature.cashflow.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/** data stays null until a fetch succeeds; error is null when nothing failed. */
data class AccountsUiState(
    val data: AccountGroupsResponse? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
)

class AccountsViewModel(private val cashflow: CashflowService) : ViewModel() {

    private val _state = MutableStateFlow(AccountsUiState())
    val state: StateFlow<AccountsUiState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The old error is cleared before the fetch starts, so during a retry only the loading
        // state shows.
        _state.update { it.copy(isLoading = true, error = null) }
        // Each call launches its own coroutine. If load() runs twice quickly, whichever fetch
        // finishes last writes the final state.
        viewModelScope.launch {
            try {
                val groups = cashflow.fetchAccountGroups()
                _state.update { it.copy(data = groups, isLoading = false) }
            } catch (e: Exception) {
                // The last loaded groups stay on failure; the screen shows the error above them.
                _state.update { it.copy(isLoading = false, error = employeeErrorMessage(e)) }
            }
        }
    }

    companion object {
        /**
         * Used through viewModel(factory = ...), which is how the CashflowService from
         * AppContainer reaches the constructor.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = viewModelFactory {
            initializer { AccountsViewModel(container.cashflowService()) }
        }
    }
}
