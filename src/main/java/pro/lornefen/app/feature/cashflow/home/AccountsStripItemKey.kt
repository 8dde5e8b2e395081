package pro.lornefen.app.feature.cashflow.home

import pro.lornefen.app.data.model.cashflow.AccountWithSeries

/** Maps an item index to the key of the account at that index. */
class AccountsStripItemKey(
    private val key: (AccountWithSeries) -> Any,
    private val items: List<AccountWithSeries>,
) : ((Int) -> Any) {
    /**
     * Index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
