package pro.lornefen.app.feature.cashflow.home

import pro.lornefen.app.data.model.cashflow.AccountGroupsResponse
import pro.lornefen.app.data.model.cashflow.Transaction

/**
 * State of the cashflow home screen. Each block carries its own load state;
 * [accounts] is null until that block is used.
 */
data class CashflowHomeUiState(
    val accounts: BlockState<AccountGroupsResponse>? = null,
    val expenses: BlockState<ExpensesBlock> = BlockState.Loading,
    val recent: BlockState<List<Transaction>> = BlockState.Loading,
    val isRefreshing: Boolean = false,
)
