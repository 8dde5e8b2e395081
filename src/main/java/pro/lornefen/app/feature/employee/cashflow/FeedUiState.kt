/*
 * State of a paged transaction feed, holding the loaded items, loading and error flags, the
 * current page, whether more pages remain, and the active filter.
 */
package pro.lornefen.app.feature.employee.cashflow

import pro.lornefen.app.data.model.cashflow.Transaction
import pro.lornefen.app.data.model.cashflow.TransactionFilter

data class FeedUiState(
    val items: List<Transaction> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val page: Int = 0,
    val hasMore: Boolean = true,
    val filter: TransactionFilter = TransactionFilter(),
)
