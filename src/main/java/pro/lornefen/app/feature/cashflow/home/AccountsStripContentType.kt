package pro.lornefen.app.feature.cashflow.home

import pro.lornefen.app.data.model.cashflow.AccountWithSeries

/** Maps an item index to the content type of the account at that index. */
class AccountsStripContentType(
    private val contentType: (AccountWithSeries) -> Any?,
    private val items: List<AccountWithSeries>,
) : ((Int) -> Any?) {
    /**
     * Index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
