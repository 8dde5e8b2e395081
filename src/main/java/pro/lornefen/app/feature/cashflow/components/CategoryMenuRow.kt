/*
 * A menu row is either a group header or a selectable option with its nesting depth.
 */
package pro.lornefen.app.feature.cashflow.components

sealed class CategoryMenuRow {
    data class Header(val id: String, val name: String) : CategoryMenuRow()
    data class Option(val selection: CategorySelection, val depth: Int) : CategoryMenuRow()
}
