/*
 * Fills the home tab of the approvals view with a single greeting card.
 */
package pro.lornefen.app.feature.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.GlassCard

/** Главная вкладка «Согласование»: экрана согласований нет, только приветствие. */
@Composable
fun ApprovalsHomePlaceholder(displayName: String?) {
    GlassCard(
        Modifier
            .fillMaxWidth()
            .padding(16.dp),
    ) {
        // isNullOrBlank sends both null and whitespace-only names, such as "  ", to the bare
        // greeting, so no empty gap is left after the comma.
        Text(
            if (displayName.isNullOrBlank()) "Здравствуйте!" else "Здравствуйте, $displayName!",
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
