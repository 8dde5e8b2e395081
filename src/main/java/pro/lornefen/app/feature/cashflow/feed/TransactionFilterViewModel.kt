package pro.lornefen.app.feature.cashflow.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.flattenCategories
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/**
 * Счета, категории и контрагенты для фильтров ленты — три независимых запроса параллельно,
 * каждый со своим `catch`: ошибка одного не блокирует остальные.
 * `error` заполняется только первой из ошибок.
 */
class TransactionFilterViewModel(
    private val cashflow: CashflowService,
    private val canViewAccounts: Boolean,
    private val canViewCounterparties: Boolean,
) : ViewModel() {

    /** Успешная загрузка кэшируется, повторный вызов `ensureLoaded` не дёргает API. Ошибка же нет. */
    private var loadedOk = false

    private val _state = MutableStateFlow(FilterRefsUiState())
    val state: StateFlow<FilterRefsUiState> = _state.asStateFlow()

    /** Запускает загрузку, только если ещё не было УСПЕШНОЙ. */
    fun ensureLoaded() {
        if (loadedOk || _state.value.isLoading) return
        load()
    }

    fun load() {
        // Calling load() directly reloads even after a success. The isLoading check only stops a
        // second run while one is in flight.
        if (_state.value.isLoading) return
        _state.update { it.copy(isLoading = true, error = null) }

        viewModelScope.launch {
            var firstError: String? = null

            /** Мягкие вызовы: ошибка одного запроса не рушит остальные; отмена пробрасывается дальше. */
            suspend fun <T> softCall(block: suspend () -> T): T? =
                try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { if (firstError == null) firstError = employeeErrorMessage(e); null }

            // firstError keeps whichever request fails first in completion order, not declaration
            // order. Cancellation is rethrown, so it skips the error text and the state update
            // below.
            coroutineScope {
                // Счета и контрагенты гейтим ДО сетевого вызова.
                val accountsDeferred = async { if (canViewAccounts) softCall { cashflow.fetchAccounts() } else emptyList() }
                val categoriesDeferred = async { softCall { flattenCategories(cashflow.fetchCategoryGroups()) } }
                val counterpartiesDeferred = async { if (canViewCounterparties) softCall { cashflow.fetchCounterparties() } else emptyList() }

                // All three requests are already running, so waiting in order takes about as long
                // as the slowest one.
                val accounts = accountsDeferred.await()
                val categories = categoriesDeferred.await()
                val counterparties = counterpartiesDeferred.await()

                // Успех считается ТОЛЬКО если все реально загружаемые секции загрузились
                // (гейченные заранее не считаются).
                loadedOk = firstError == null

                // A null section keeps its previously loaded list, so a failed reload leaves older
                // data on screen next to error.
                _state.update {
                    it.copy(
                        isLoading = false,
                        // null от softCall = ошибка, не затирает ранее загруженное значение.
                        accounts = accounts ?: it.accounts,
                        categories = categories ?: it.categories,
                        counterparties = counterparties ?: it.counterparties,
                        error = firstError,
                    )
                }
            }
        }
    }

    companion object {
        fun factory(
            container: AppContainer,
            canViewAccounts: Boolean,
            canViewCounterparties: Boolean,
        ): ViewModelProvider.Factory = viewModelFactory {
            // Permission flags are fixed per instance, so changing them needs a new view model.
            initializer { TransactionFilterViewModel(container.cashflowService(), canViewAccounts, canViewCounterparties) }
        }
    }
}
