package pro.lornefen.app.feature.cashflow.home

import java.math.BigDecimal

/** One bar of the expenses block: a category (id may be null) with
 *  its accumulated amount and its share of the block's total. */
data class CategoryShare(
    val categoryId: String?,
    val categoryName: String,
    val amount: BigDecimal,
    val share: Double,
)
