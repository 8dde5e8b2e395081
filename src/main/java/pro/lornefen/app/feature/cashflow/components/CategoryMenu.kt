/*
 * Turns category groups into the flat, indented row list the category picker shows, and maps
 * stored ids back to a selection. buildCategoryMenu emits a None option, then per group a header
 * with its categories at depth 1 and their subcategories at depth 2. resolveCategorySelection
 * searches the same groups, and menuText renders an option's text.
 */
package pro.lornefen.app.feature.cashflow.components

import pro.lornefen.app.data.model.cashflow.CategoryGroupDto
import pro.lornefen.app.data.model.reference.CategoryType

fun CategoryMenuRow.Option.menuText(): String {
    // Subcategories get a bullet prefix to set them apart from categories.
    return when (val option = selection) {
        CategorySelection.None -> "— не выбрано —"
        is CategorySelection.Category -> option.name
        is CategorySelection.Subcategory -> "• ${option.name}"
    }
}

fun buildCategoryMenu(
    groups: List<CategoryGroupDto>,
    type: CategoryType,
): List<CategoryMenuRow> = buildList {
    // Always first, so the selection can be cleared even when no group matches.
    add(CategoryMenuRow.Option(CategorySelection.None, depth = 0))
    // A category counts as active unless isActive is exactly false, and it must match type.
    groups.forEach { group ->
        val categories = group.categories.filter { it.isActive != false && it.type == type }
        // Groups without a matching category add no header. Example: one matching category with
        // two active subcategories adds four rows: header, category and two subcategories.
        if (categories.isEmpty()) return@forEach
        add(CategoryMenuRow.Header(id = group.id, name = group.name))
        categories.forEach { category ->
            add(
                CategoryMenuRow.Option(
                    selection = CategorySelection.Category(category.id, category.name, group.name),
                    depth = 1,
                ),
            )
            // Subcategories are filtered only on isActive, not on type.
            category.subcategories.orEmpty()
                .filter { it.isActive != false }
                .forEach { sub ->
                    add(
                        CategoryMenuRow.Option(
                            selection = CategorySelection.Subcategory(
                                id = sub.id,
                                name = sub.name,
                                categoryId = category.id,
                                categoryName = category.name,
                                groupName = group.name,
                            ),
                            depth = 2,
                        ),
                    )
                }
        }
    }
}

/**
 * Unlike the menu, this ignores isActive and type, so ids of inactive categories still resolve.
 */
fun resolveCategorySelection(
    groups: List<CategoryGroupDto>,
    categoryId: String?,
    subcategoryId: String?,
): CategorySelection {
    if (categoryId == null) return CategorySelection.None
    // The first group holding categoryId decides the result.
    groups.forEach { group ->
        val category = group.categories.find { it.id == categoryId } ?: return@forEach
        if (subcategoryId != null) {
            val sub = category.subcategories.orEmpty().find { it.id == subcategoryId }
            if (sub != null) {
                return CategorySelection.Subcategory(
                    id = sub.id,
                    name = sub.name,
                    categoryId = category.id,
                    categoryName = category.name,
                    groupName = group.name,
                )
            }
        }
        // Also reached when subcategoryId is not under this category, which falls back to the
        // parent.
        return CategorySelection.Category(category.id, category.name, group.name)
    }
    // Ids found in no group resolve to None.
    return CategorySelection.None
}
