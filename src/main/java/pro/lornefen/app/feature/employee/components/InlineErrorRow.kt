/*
 * Shows an error inside a card: a red title, the reason beneath it, and a retry control on the
 * right. While isRetrying is true, a small spinner takes the place of the "Повторить" button.
 */
package pro.lornefen.app.feature.employee.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary

/** Ошибка внутри карточки: заголовок, причина и «Повторить» (спиннер, пока [isRetrying]). */
@Composable
fun InlineErrorRow(
    reason: String,
    onRetry: () -> Unit,
    isRetrying: Boolean,
    modifier: Modifier = Modifier,
    label: String = "Не удалось загрузить данные",
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all the remaining width, so the button or spinner keeps its
        // own size at the row's end.
        Column(Modifier.weight(1f)) {
            Text(label, color = fmRed, style = MaterialTheme.typography.titleSmall)
            Text(reason, color = fmTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // Swapping the button for the spinner means no further retry tap is possible until
        // isRetrying turns false.
        if (isRetrying) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        } else {
            TextButton(onClick = onRetry) { Text("Повторить") }
        }
    }
}
