/*
 * Shows a read-only text field whose tap opens a dialog listing PickerRow items. Header rows are
 * plain labels. Option rows are indented by depth and report their key when tapped. Whether the
 * dialog is open is the only local state. The field shows whatever label the caller passes, so
 * after onSelectKey the caller must supply the new label and the updated selected flags for the
 * change to appear.
 */
package pro.lornefen.app.feature.cashflow.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmTextPrimary
import pro.lornefen.app.core.theme.fmTextSecondary

/**
 * Поле выбора из иерархического списка: read-only поле [title] со значением [label];
 * тап открывает диалог [dialogTitle] со строками [rows]. Заголовки не выбираются,
 * варианты сдвинуты по глубине, выбранный отмечен; тап по варианту отдаёт его ключ в [onSelectKey].
 */
@Composable
internal fun HierarchicalPicker(
    title: String,
    dialogTitle: String,
    label: String,
    rows: List<PickerRow>,
    onSelectKey: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, not rememberSaveable, so an open dialog closes after a configuration
    // change.
    var open by remember { mutableStateOf(false) }
    Box(modifier = modifier.fillMaxWidth()) {
        // onValueChange does nothing because the field is read-only and its text always mirrors
        // label.
        OutlinedTextField(
            value = label,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text(title) },
        )
        // A transparent Box the size of the field sits on top of it and receives the tap. Its
        // click label, for accessibility services, is the dialog title.
        Box(Modifier.matchParentSize().clickable(onClickLabel = dialogTitle) { open = true })
    }
    if (open) {
        // confirmButton is empty, so the dialog closes only by choosing an option, pressing
        // "Отмена" or dismissing it.
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(dialogTitle) },
            text = {
                LazyColumn {
                    // LazyColumn requires keys to be unique, and headers and options share one key
                    // space. Each depth level adds 16dp of start padding, so an option at depth 2
                    // is indented 32dp.
                    items(rows, key = { it.key }) { row ->
                        when (row) {
                            is PickerRow.Header -> Text(
                                row.text,
                                style = MaterialTheme.typography.labelLarge,
                                color = fmTextSecondary,
                                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                            )
                            is PickerRow.Option -> Text(
                                row.text,
                                color = if (row.selected) fmAccent else fmTextPrimary,
                                fontWeight = if (row.selected) FontWeight.SemiBold else null,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { open = false; onSelectKey(row.key) }
                                    .padding(start = (row.depth * 16).dp, top = 10.dp, bottom = 10.dp),
                            )
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
        )
    }
}
