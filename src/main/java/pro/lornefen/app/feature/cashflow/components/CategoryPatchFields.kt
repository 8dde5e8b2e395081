/*
 * Category and subcategory ids, each wrapped in a Field.
 */
package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.Field

data class CategoryPatchFields(
    val categoryId: Field<String>,
    val subcategoryId: Field<String>,
)
