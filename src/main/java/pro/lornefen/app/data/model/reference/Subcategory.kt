package pro.lornefen.app.data.model.reference

import kotlinx.serialization.Serializable

/** Подкатегория в рамках категории. */
@Serializable
data class Subcategory(
    val id: String,
    val categoryId: String? = null,
    val name: String,
    val pnlType: String? = null,
    val sortOrder: Int? = null,
    val isActive: Boolean? = null,
)
