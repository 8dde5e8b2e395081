/*
 * Shows the user's organization memberships as a scrollable list of cards on the shared gradient
 * background, and passes the tapped membership to onPick. Each card shows the organization name
 * and slug. While state.isSubmitting is true, taps on every card are ignored.
 */
package pro.lornefen.app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.data.model.auth.OrgMembership
import pro.lornefen.app.session.AuthUiState

@Composable
fun OrgPickerScreen(
    state: AuthUiState.ChoosingOrg,
    onPick: (OrgMembership) -> Unit,
) {
    GradientBackground {
        // verticalScroll keeps long lists reachable; every card is composed at once, since Column
        // with forEach is not lazy.
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Выберите организацию",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(bottom = 16.dp),
            )
            // Cards follow the order of state.memberships, and an empty list leaves only the
            // heading.
            state.memberships.forEach { membership ->
                GlassCard(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clickable(enabled = !state.isSubmitting) { onPick(membership) },
                ) {
                    // The name is the main line, and the slug sits below it in smaller type.
                    Text(membership.organizationName, style = MaterialTheme.typography.titleMedium)
                    Text(membership.organizationSlug, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}
