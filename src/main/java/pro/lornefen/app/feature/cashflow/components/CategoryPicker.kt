/*
 * Shows the category menu in a HierarchicalPicker, turning each menu row into a keyed picker row
 * and mapping a picked key back to its CategorySelection before calling onSelect. The option equal
 * to the current selection is marked selected.
 */
package pro.lornefen.app.feature.cashflow.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Prefixes keep keys distinct when a category and a subcategory share an id, e.g. "c:7" and "s:7".
 */
private fun pickerKey(selection: CategorySelection): String = when (selection) {
    CategorySelection.None -> "none"
    is CategorySelection.Category -> "c:${selection.id}"
    is CategorySelection.Subcategory -> "s:${selection.id}"
}

/**
 * Headers pass through by id and name; options also carry their selection so it can be looked up
 * by key.
 */
private fun categoryPickerRows(
    menu: List<CategoryMenuRow>,
    selection: CategorySelection,
): PickerRows<CategorySelection> {
    val builder = PickerRowsBuilder<CategorySelection>()
    menu.forEach { row ->
        when (row) {
            is CategoryMenuRow.Header -> builder.header(row.id, row.name)
            is CategoryMenuRow.Option -> builder.option(
                key = pickerKey(row.selection),
                text = row.menuText(),
                depth = row.depth,
                selection = row.selection,
                selected = row.selection == selection,
            )
        }
    }
    return builder.build()
}

@Composable
fun CategoryPicker(
    selection: CategorySelection,
    menu: List<CategoryMenuRow>,
    onSelect: (CategorySelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rows and the key lookup are rebuilt only when the menu or the selection change.
    val (options, byKey) = remember(menu, selection) { categoryPickerRows(menu, selection) }
    // A key that is missing from byKey is ignored, and onSelect is not called.
    HierarchicalPicker(
        title = "Статья",
        dialogTitle = "Выбрать статью",
        label = selection.label(),
        rows = options,
        onSelectKey = remember(byKey, onSelect) {
            { key -> byKey[key]?.let(onSelect) }
        },
        modifier = modifier,
    )
}
