package pro.lornefen.app.data.model.cashflow

import pro.lornefen.app.data.model.reference.Category

/** Leaf categories of all groups of a grouped catalog response, in group order. */
fun flattenCategories(groups: List<CategoryGroupDto>): List<Category> =
    groups.flatMap { it.categories }
