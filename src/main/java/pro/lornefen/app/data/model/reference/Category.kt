/*
 * Serializable reference record for a category, marked income or expense, with optional ordering,
 * active flag, group link and subcategories.
 */
package pro.lornefen.app.data.model.reference

import kotlinx.serialization.Serializable

/**
 * Fields after type default to null, so encoded input may omit them.
 */
@Serializable
data class Category(
    val id: String,
    val name: String,
    val type: CategoryType,
    val pnlType: String? = null,
    val sortOrder: Int? = null,
    val isActive: Boolean? = null,
    val groupId: String? = null,
    val subcategories: List<Subcategory>? = null,
)
