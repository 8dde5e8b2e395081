package pro.lornefen.app.feature.cashflow.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pro.lornefen.app.data.model.cashflow.AccountWithSeries

/** Content of one accounts strip item: the account's card, opening the account on click. */
class AccountsStripItemContent(
    private val items: List<AccountWithSeries>,
    private val canViewBalances: Boolean,
    private val onOpenAccount: (AccountWithSeries) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The account is read once here; the click handler opens this same captured account. Index
        // must be within items.
        val accountSeries = items[index]
        AccountCard(
            series = accountSeries,
            canViewBalances = canViewBalances,
            onClick = { onOpenAccount(accountSeries) },
        )
    }
}
