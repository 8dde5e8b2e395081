package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.Field

/**
 * Единый выбор категории для форм события/шаблона.
 *
 * Хранится как одна из трёх форм (нет категории / сама категория / подкатегория), поэтому
 * создание и патч берут из одного источника правды ([createIds]/[patchFields]).
 */
sealed class CategorySelection {
    data object None : CategorySelection()
    data class Category(val id: String, val name: String, val groupName: String?) : CategorySelection()
    data class Subcategory(
        val id: String, val name: String,
        val categoryId: String, val categoryName: String,
        val groupName: String?,
    ) : CategorySelection()

    /** Read-only лейбл для сводки. */
    fun label(): String = when (this) {
        None -> "— не выбрано —"
        is Category -> name
        is Subcategory -> "$categoryName · $name"
    }

    /** Значения для создания (POST). */
    fun createIds(): CategoryIds = when (this) {
        None -> CategoryIds(null, null)
        is Category -> CategoryIds(id, null)
        is Subcategory -> CategoryIds(categoryId, id)
    }

    /** Патч-поля для PATCH: либо установить, либо явно обнулить (Field.Clear). */
    fun patchFields(): CategoryPatchFields = when (this) {
        // None clears both ids on PATCH rather than leaving them unchanged.
        None -> CategoryPatchFields(Field.Clear, Field.Clear)
        is Category -> CategoryPatchFields(Field.Set(id), Field.Clear)
        is Subcategory -> CategoryPatchFields(Field.Set(categoryId), Field.Set(id))
    }

    /** Совпадает ли выбор с уже заданными id (для предвыбора в форме). */
    fun matches(categoryId: String?, subcategoryId: String?): Boolean = when (this) {
        None -> categoryId == null && subcategoryId == null
        is Category -> subcategoryId == null && categoryId == id
        is Subcategory -> subcategoryId == this.id
    }
}
