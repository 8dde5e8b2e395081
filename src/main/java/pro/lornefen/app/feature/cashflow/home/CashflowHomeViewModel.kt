package pro.lornefen.app.feature.cashflow.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.time.Clock
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.lornefen.app.core.util.orgZone
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.prefs.AppPreferences
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

/** Number of recent transactions requested for the home screen. */
internal const val RECENT_LIMIT = 5

/** Maximum number of expense rows requested for the expenses block. */
internal const val EXPENSES_LIMIT = 500

/**
 * ViewModel for the Cashflow home screen. The [CashflowService] and the clock/zone inputs are injected
 * so the org-day "today" resolution can be tested for a fixed clock.
 *
 * Three independent section blocks, each with its own [BlockState], so a failure in one does not
 * block the others:
 * - **Account groups** — only loaded when [canViewAccounts] is set; otherwise the block stays `null`.
 * - **Expenses summary** — the current month's expense transactions, bucketed by category in the
 * dominant expense currency.
 * - **Recent transactions** — the first page of five transactions.
 *
 * Each block is set to `Loading` before its request and to a terminal `Ready`/`Failed` after it.
 *
 * The month bounds come from the org-zone "today": [orgZone] maps the organization's timezone id to a
 * [ZoneId], falling back to [fallbackZone].
 */
class CashflowHomeViewModel(
    private val cashflow: CashflowService,
    private val prefs: AppPreferences,
    private val canViewAccounts: Boolean,
    private val clock: Clock = Clock.systemUTC(),
    private val fallbackZone: ZoneId = ZoneId.systemDefault(),
) : ViewModel() {

    /**
     * Accounts start as Loading, to match the refresh launched from init; null means the section
     * is hidden, not still loading.
     */
    private val _state = MutableStateFlow(
        CashflowHomeUiState(
            accounts = if (canViewAccounts) BlockState.Loading else null,
        ),
    )
    val state: StateFlow<CashflowHomeUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /** Pull / manual refresh — re-loads every block in parallel. Ignored while a refresh is running. */
    fun refresh() {
        // A call made while isRefreshing is true returns without launching, so a pull-to-refresh
        // during a load does not start a second set of requests.
        if (_state.value.isRefreshing) return
        _state.update { it.copy(isRefreshing = true) }
        viewModelScope.launch {
            try {
                // coroutineScope waits for all three child loads, so isRefreshing stays true until
                // the slowest block finishes.
                coroutineScope {
                    launch { loadAccounts() }
                    launch { loadExpenses() }
                    launch { loadRecent() }
                }
            } finally {
                // Runs in finally so the flag is cleared even when the refresh is cancelled;
                // otherwise later refresh calls would be ignored forever.
                _state.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /** Targeted retry for a single failed block (the section's own "Try again" button). */
    fun retryAccounts() { viewModelScope.launch { loadAccounts() } }
    /**
     * Retries neither check nor set isRefreshing.
     */
    fun retryExpenses() { viewModelScope.launch { loadExpenses() } }
    fun retryRecent() { viewModelScope.launch { loadRecent() } }

    /** The org-zone "today" — exposed for the screen's date formatting + the expenses month bounds. */
    fun orgToday(): LocalDate =
        LocalDate.now(clock.withZone(orgZone(prefs.organizationTimezone, fallbackZone)))

    /** Runs a section [block], mapping any (non-cancelled) failure to a terminal [BlockState.Failed]. */
    private suspend fun <T> load(block: suspend () -> T): BlockState<T> = try {
        BlockState.Ready(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        BlockState.Failed(employeeErrorMessage(e))
    }

    private suspend fun loadAccounts() {
        // Retry calls come through here too, so the accounts block stays null when access is off.
        if (!canViewAccounts) return
        _state.update { it.copy(accounts = BlockState.Loading) }
        val result = load { cashflow.fetchAccountGroups() }
        _state.update { it.copy(accounts = result) }
    }

    private suspend fun loadExpenses() {
        _state.update { it.copy(expenses = BlockState.Loading) }
        // One org-today per load, so both month bounds come from the same day.
        val today = orgToday()
        val month = YearMonth.from(today)
        // LocalDate.toString gives ISO yyyy-MM-dd; on the 17th of a month the range runs from day
        // 1 to day 17, both taken from the same org-zone day.
        val dateFrom = month.atDay(1).toString()
        val dateTo = today.toString()
        val result = load {
            // A single page of up to 500 expenses; the block is flagged truncated when there are more.
            val page = cashflow.listTransactions(
                page = 1,
                limit = EXPENSES_LIMIT,
                filter = TransactionFilter(type = "expense", dateFrom = dateFrom, dateTo = dateTo),
            )
            // Bucket in the dominant expense currency, never a naive sum across currencies.
            val currency = dominantExpenseCurrency(page.items)
            // Arguments are positional. The truncated flag is set when the total exceeds the page
            // size, e.g. a total of 620 leaves 120 expenses out of the buckets.
            ExpensesBlock(
                expensesByCategory(page.items),
                currency,
                page.pagination.total > EXPENSES_LIMIT,
                month,
                dateFrom,
                dateTo,
                // Currencies whose expenses were left out by the dominant-currency rule.
                otherExpenseCurrencies(page.items, currency),
            )
        }
        _state.update { it.copy(expenses = result) }
    }

    private suspend fun loadRecent() {
        _state.update { it.copy(recent = BlockState.Loading) }
        val result = load { cashflow.listTransactions(page = 1, limit = RECENT_LIMIT).items }
        _state.update { it.copy(recent = result) }
    }

    companion object {
        /**
         * Factory for the Cashflow home. [canViewAccounts] gates the account-groups call: when it is
         * false the accounts block stays `null` and is never loaded.
         */
        fun factory(
            container: AppContainer,
            canViewAccounts: Boolean,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The clock and zone keep their defaults here: the system UTC clock and the device's
            // default zone as the fallback.
            initializer {
                CashflowHomeViewModel(
                    cashflow = container.cashflowService(),
                    prefs = container.prefs,
                    canViewAccounts = canViewAccounts,
                )
            }
        }
    }
}
