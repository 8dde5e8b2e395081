package pro.lornefen.app.feature.cashflow.home

import java.time.YearMonth
import pro.lornefen.app.data.model.cashflow.TransactionFilter

/** A resolved expenses chart: category segments, the currency they are summed in,
 *  and the analysed period. */
data class ExpensesBlock(
    val shares: List<CategoryShare>,
    /** Currency of the summed amounts. */
    val currencyCode: String,
    /** Whether the loaded expenses were cut off by the request limit. */
    val truncated: Boolean,
    /** The analysed period. */
    val month: YearMonth,
    /** Bounds of the period, passed on as the transaction filter dates. */
    val dateFrom: String,
    val dateTo: String,
    /** Codes of currencies other than [currencyCode]. */
    val otherCurrencies: List<String> = emptyList(),
) {
    /** Maps a chart segment to the transaction-list filter for its category and period;
     *  null when the segment has no category id. */
    fun filterFor(share: CategoryShare): TransactionFilter? {
        // A segment with a null category id yields no filter rather than one without a category.
        val categoryId = share.categoryId ?: return null
        // The filter reuses this block's own date bounds and the expense type, so the list covers
        // the same period the segment was summed over.
        return TransactionFilter(
            type = "expense",
            categoryId = categoryId,
            dateFrom = dateFrom,
            dateTo = dateTo,
        )
    }
}
