/*
 * Pairs an optional category id with an optional subcategory id.
 */
package pro.lornefen.app.feature.cashflow.components

data class CategoryIds(
    val categoryId: String?,
    val subcategoryId: String?,
)
