/*
 * Keeps a paged, filterable feed of cashflow transactions as one observable UI state that is fed
 * by CashflowService. A first-page fetch runs at construction, on refresh and on every filter
 * change; it cancels any fetch still running and replaces the items. Scrolling near the end
 * appends the next page, deduplicated by id. Both fetch kinds share the state flow and are tracked
 * as jobs, so a newer first page always wins over older results.
 */
package pro.lornefen.app.feature.employee.cashflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pro.lornefen.app.data.di.AppContainer
import pro.lornefen.app.data.model.cashflow.TransactionFilter
import pro.lornefen.app.data.service.CashflowService
import pro.lornefen.app.feature.employee.employeeErrorMessage

class TransactionFeedViewModel(
    private val cashflow: CashflowService,
    initialFilter: TransactionFilter = TransactionFilter(),
) : ViewModel() {

    private val _state = MutableStateFlow(FeedUiState(filter = initialFilter))
    val state: StateFlow<FeedUiState> = _state.asStateFlow()

    /**
     * In-flight first-page / filter / refresh fetch. Stored so that `setFilter` /
     * `refresh` can `cancel()` the previous one, keeping a stale result from
     * overwriting `items` after the latest one.
     */
    private var refreshJob: Job? = null

    /** In-flight load-more fetch — cancellable so a `setFilter` mid-append doesn't merge a stale page. */
    private var loadMoreJob: Job? = null

    /**
     * Starts loading as soon as the view model is created, so the screen never waits for a first
     * explicit refresh.
     */
    init {
        refresh()
    }

    fun refresh() {
        // A refresh while a first-page fetch is already running is dropped rather than restarting
        // it.
        if (_state.value.isLoading) return
        startFirstPage()
    }

    fun setFilter(filter: TransactionFilter) {
        // Re-selecting the current filter would otherwise discard loaded pages for no change.
        if (filter == _state.value.filter) return
        // Clearing the items right away keeps rows from the old filter off screen while the new
        // first page loads.
        _state.update { it.copy(filter = filter, items = emptyList(), page = 0, hasMore = true) }
        startFirstPage()
    }

    fun clearFilter() = setFilter(TransactionFilter())

    private fun startFirstPage() {
        // Cancelling both jobs before launching makes this fetch the only writer of items and
        // loading flags.
        refreshJob?.cancel()
        loadMoreJob?.cancel()
        loadMoreJob = null
        _state.update { it.copy(isLoading = true, isLoadingMore = false, error = null) }
        refreshJob = viewModelScope.launch {
            try {
                // The filter is read when the coroutine runs, so it is the one set just before by
                // setFilter.
                val page = cashflow.listTransactions(page = 1, filter = _state.value.filter)
                _state.update {
                    it.copy(
                        isLoading = false,
                        items = page.items,
                        page = 1,
                        hasMore = page.pagination.hasMore,
                    )
                }
            } catch (cause: CancellationException) {
                // A newer fetch (refresh / filter change) superseded this one — don't
                // paint an error or flip loading off; the live fetch owns the flags.
                throw cause
            } catch (cause: Exception) {
                _state.update { it.copy(isLoading = false, error = employeeErrorMessage(cause)) }
            }
        }
    }

    fun loadNextPageIfNeeded(lastVisibleIndex: Int) {
        val current = _state.value
        if (!current.hasMore || current.isLoading || current.isLoadingMore) return
        // For example, with 20 items, index 15 or later triggers a fetch, and index 14 does not.
        if (lastVisibleIndex < current.items.size - 5) return
        _state.update { it.copy(isLoadingMore = true) }
        loadMoreJob = viewModelScope.launch {
            try {
                // Uses the snapshot taken above, so the page number and filter match the state
                // that started this append.
                val page = cashflow.listTransactions(page = current.page + 1, filter = current.filter)
                _state.update {
                    it.copy(
                        isLoadingMore = false,
                        items = (it.items + page.items).distinctBy { tx -> tx.id },
                        page = current.page + 1,
                        hasMore = page.pagination.hasMore,
                    )
                }
            } catch (cause: CancellationException) {
                // Superseded by a filter change — leave the reset state intact.
                throw cause
            } catch (_: Exception) {
                // A failed append shows no error, and hasMore stays set, so the next scroll
                // retries the same page.
                _state.update { it.copy(isLoadingMore = false) }
            }
        }
    }

    companion object {
        /**
         * Builds the view model with its service taken from the app container and the default,
         * empty filter.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    TransactionFeedViewModel(cashflow = container.cashflowService())
                }
            }
    }
}
