/*
 * Serializable category group; type and categories fall back to empty values when absent from the
 * input.
 */
package pro.lornefen.app.data.model.cashflow

import pro.lornefen.app.data.model.reference.Category
import kotlinx.serialization.Serializable

@Serializable
data class CategoryGroupDto(
    val id: String,
    val name: String,
    val type: String = "",
    val categories: List<Category> = emptyList(),
)
