/*
 * Defines two kiosk dialogs: a service menu whose buttons only report clicks to the caller, and a
 * name editor that keeps its draft locally until saved. Neither dialog opens the other, so the
 * caller decides what follows, for example showing KioskNameDialog after onRename. A tap outside
 * the panel and the Закрыть button both call the same onDismiss.
 */
package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Сервисная панель киоска, открывается удержанием скрытой зоны: имя, диагностика, обновление, выход. */
@Composable
internal fun KioskServicePanel(
    updateStatusText: String,
    onRename: () -> Unit,
    onDiagnostics: () -> Unit,
    onCheckUpdates: () -> Unit,
    onLogout: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Обслуживание") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(onClick = onRename) { kioskNameLabel() }
                TextButton(onClick = onDiagnostics) { Text("Диагностика") }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the status text take the remaining width and wrap, which
                    // keeps the Проверить button at the end of the row.
                    Text(updateStatusText, Modifier.weight(1f))
                    TextButton(onClick = onCheckUpdates) { Text("Проверить") }
                }
                TextButton(onClick = onLogout) { Text("Выйти") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
    )
}

/** Имя киоска: поле заполнено текущим именем, сохраняется без пробелов по краям. */
@Composable
internal fun KioskNameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // The draft is seeded from initial only on first composition. A later change to initial does
    // not reset text while the dialog stays shown.
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { OutlinedTextField(text, { text = it }, label = kioskNameLabel, singleLine = true) },
        confirmButton = { TextButton(onClick = { onSave(text.trim()) }, content = saveLabel) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelLabel) },
    )
}
