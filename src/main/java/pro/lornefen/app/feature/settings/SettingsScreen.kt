/*
 * Lays out the settings page as a scrolling column of cards, built from the logged-in state and
 * the caller's callbacks, with no state of its own besides the scroll position. Every action
 * (switching view, toggling biometrics, checking updates, logging out) is passed up unchanged. The
 * screen therefore changes only when the caller supplies a new state or status text. The view
 * switcher, biometrics and release-notes cards appear only when they have something to show.
 */
package pro.lornefen.app.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.lornefen.app.BuildConfig
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.data.model.auth.AppView
import pro.lornefen.app.session.AuthUiState

/** Настройки: аккаунт, выбор раздела, биометрия, обновления, «Что нового» и выход. */
@Composable
fun SettingsScreen(
    state: AuthUiState.LoggedIn,
    onSwitchView: (AppView) -> Unit,
    onToggleBiometric: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onCheckUpdates: () -> Unit,
    updateStatusText: String,
) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GlassCard(Modifier.fillMaxWidth()) {
            // A missing display name still yields a Text, just an empty one, so the card keeps its
            // first line. The email and organization lines are dropped when null.
            Text(state.displayName.orEmpty(), style = MaterialTheme.typography.titleMedium)
            state.email?.let { Text(it, color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium) }
            state.organizationName?.let { Text(it, color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium) }
        }
        // The switcher only matters with a choice to make.
        if (state.availableViews.size > 1) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Раздел", style = MaterialTheme.typography.titleSmall)
                state.availableViews.forEach { view ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selected = view == state.selectedView, onClick = { onSwitchView(view) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null, so the radio is purely visual and the whole row is the
                        // one selectable target. Tapping the already selected view still calls
                        // onSwitchView.
                        RadioButton(selected = view == state.selectedView, onClick = null)
                        Text(view.label)
                    }
                }
            }
        }
        // The card is hidden entirely when biometrics are unavailable, so the switch is never
        // shown in a disabled state.
        if (state.biometricAvailable) {
            GlassCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Вход по биометрии", Modifier.weight(1f))
                    // The switch shows biometricEnabled as given and only reports the wanted
                    // value. It flips once the caller passes a new state.
                    Switch(checked = state.biometricEnabled, onCheckedChange = onToggleBiometric)
                }
            }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(updateStatusText, Modifier.weight(1f))
                TextButton(onClick = onCheckUpdates) { Text("Проверить") }
            }
        }
        // Notes are looked up by the running build's version name. An empty result removes the
        // whole card rather than leaving a bare heading.
        val notes = WhatsNew.forVersion(BuildConfig.VERSION_NAME)
        if (notes.isNotEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("Что нового", style = MaterialTheme.typography.titleSmall)
                notes.forEach { Text("• $it", color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        Button(onClick = onLogout, modifier = Modifier.fillMaxWidth()) { Text("Выйти") }
    }
}
