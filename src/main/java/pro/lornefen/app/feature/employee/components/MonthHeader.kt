/*
 * Shows a month navigation row: a "previous" chevron, the caller's label in the middle and a
 * "next" chevron that is disabled when canGoNext is false.
 */
package pro.lornefen.app.feature.employee.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import pro.lornefen.app.R

/** Переключатель месяца: «назад» всегда, «вперёд» только при [canGoNext]. */
@Composable
fun MonthHeader(label: String, canGoNext: Boolean, onPrev: () -> Unit, onNext: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onPrev) {
            Icon(painterResource(R.drawable.ic_chevron_left), contentDescription = "Предыдущий месяц")
        }
        // weight(1f) lets the label fill the space between the two icon buttons, so it stays
        // centred.
        Text(label, Modifier.weight(1f), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        // The next button is disabled rather than removed, so it keeps its slot and the label does
        // not shift.
        IconButton(onClick = onNext, enabled = canGoNext) {
            Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = "Следующий месяц")
        }
    }
}
