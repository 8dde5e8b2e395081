/*
 * Adapts the flat project menu to HierarchicalPicker. Each row becomes a picker row with a string
 * key, and the returned key map turns a picked key back into a ProjectSelection for onSelect. Rows
 * are rebuilt only when the menu or the current selection changes.
 */
package pro.lornefen.app.feature.cashflow.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun ProjectPicker(
    selection: ProjectSelection,
    menu: List<ProjectMenuRow>,
    onSelect: (ProjectSelection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both values are remember keys because the selected flag of each row depends on the current
    // selection.
    val (rows, keyMap) = remember(menu, selection) { projectPickerRows(menu, selection) }
    HierarchicalPicker(
        title = "Проект",
        dialogTitle = "Выбрать проект",
        label = selection.label(),
        rows = rows,
        onSelectKey = { key -> keyMap[key]?.let { onSelect(it) } },
        modifier = modifier,
    )
}

/**
 * The prefixes keep keys distinct across levels. A direction and a project that both have id "7"
 * become "d:7" and "p:7".
 */
private fun ProjectSelection.pickerKey(): String = when (this) {
    ProjectSelection.None -> "none"
    is ProjectSelection.Direction -> "d:$id"
    is ProjectSelection.Project -> "p:$id"
    is ProjectSelection.Subproject -> "sp:$id"
}

private fun projectPickerRows(
    menu: List<ProjectMenuRow>,
    selection: ProjectSelection,
): PickerRows<ProjectSelection> {
    val b = PickerRowsBuilder<ProjectSelection>()
    menu.forEach { row ->
        when (row) {
            is ProjectMenuRow.Header -> b.header(row.id, row.name)
            is ProjectMenuRow.Option -> b.option(
                key = row.selection.pickerKey(),
                text = row.menuText(),
                depth = row.depth,
                selection = row.selection,
                selected = row.selection == selection,
            )
        }
    }
    return b.build()
}
