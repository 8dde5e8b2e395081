package pro.lornefen.app.feature.cashflow.feed

import pro.lornefen.app.data.model.cashflow.Counterparty
import pro.lornefen.app.data.model.cashflow.FinancialAccount
import pro.lornefen.app.data.model.reference.Category

/** Справочники для фильтров ленты. */
data class FilterRefsUiState(
    val isLoading: Boolean = false,
    val accounts: List<FinancialAccount> = emptyList(),
    val categories: List<Category> = emptyList(),
    val counterparties: List<Counterparty> = emptyList(),
    val error: String? = null,
)
