/*
 * Shows the app's update UI on top of the screen, driven only by an UpdateState plus the caller's
 * flags, so what appears follows each new state. UpdateOverlay chooses one of three outcomes: a
 * full-screen blocking screen, a dismissible dialog, or nothing. Both screens share UpdateBody,
 * which shows version details, then either an update button or download progress, then any error.
 * The callbacks are passed through unchanged, so starting a download or dismissing is left
 * entirely to the caller.
 */
package pro.lornefen.app.feature.update

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.core.update.shouldShowMandatoryUpdateScreen

/**
 * Kept as top-level values so the same lambda instance reaches the buttons on every recomposition.
 */
private val updateButtonText: @Composable RowScope.() -> Unit = { Text("Обновить") }

private val laterButtonText: @Composable RowScope.() -> Unit = { Text("Позже") }

@Composable
fun UpdateOverlay(
    state: UpdateState,
    showOptional: Boolean,
    isKiosk: Boolean = false,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This one result both enables the back handler and selects the first branch below, so back
    // presses are blocked exactly when the blocking screen is shown.
    val mandatoryUpdate = shouldShowMandatoryUpdateScreen(state.status, isKiosk)
    // Swallow back presses while the mandatory update screen is shown
    BackHandler(enabled = mandatoryUpdate) { }

    when {
        // Order matters: the mandatory case is tested first, so the optional dialog never appears
        // over the blocking screen.
        mandatoryUpdate -> {
            MandatoryUpdateScreen(state = state, onUpdate = onUpdate)
        }
        // state.showOptionalDialog is false unless the status is Available, not mandatory, and its
        // versionCode differs from dismissedVersionCode.
        showOptional && !isKiosk && state.showOptionalDialog -> {
            OptionalUpdateDialog(state = state, onUpdate = onUpdate, onDismiss = onDismiss)
        }
        else -> { }
    }
}

@Composable
private fun MandatoryUpdateScreen(state: UpdateState, onUpdate: () -> Unit) {
    // Full-size background covers the whole window, hiding the app behind it.
    GradientBackground(
        modifier = Modifier
            .fillMaxSize()
            // Consume taps so they don't reach the content underneath
            .pointerInput(Unit) {
                // An empty handler still consumes taps. The Unit key installs the detector once
                // instead of restarting it on recomposition.
                detectTapGestures { }
            },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Требуется обновление",
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Установлена устаревшая версия. Обновитесь, чтобы продолжить работу.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = fmTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // There is no dismiss control here, so updating is the only way forward.
                UpdateBody(state = state, onUpdate = onUpdate)
            }
        }
    }
}

@Composable
private fun OptionalUpdateDialog(
    state: UpdateState,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Outside taps and back presses are ignored while downloading, so the dialog stays until the
    // download ends.
    Dialog(onDismissRequest = { if (!state.downloading) onDismiss() }) {
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = "Доступно обновление",
                style = MaterialTheme.typography.titleLarge,
            )
            UpdateBody(state = state, onUpdate = onUpdate)
            // The later button is hidden during a download for the same reason.
            if (!state.downloading) {
                TextButton(onClick = onDismiss, modifier = Modifier.padding(top = 4.dp), content = laterButtonText)
            }
        }
    }
}

@Composable
private fun UpdateBody(state: UpdateState, onUpdate: () -> Unit) {
    // Version lines appear only when the status is Available; otherwise the body shows just the
    // button or progress.
    state.updateInfo?.let { info ->
        Text(
            text = "Версия ${info.versionName}",
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        // Blank notes are skipped instead of leaving an empty padded line.
        if (info.releaseNotes.isNotBlank()) {
            Text(
                text = info.releaseNotes,
                modifier = Modifier.padding(top = 4.dp),
                color = fmTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // While downloading, the button is replaced by progress, so it cannot be pressed again.
    if (state.downloading) {
        LinearProgressIndicator(
            progress = { state.progress },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            color = fmAccent,
        )
        // Percent is truncated: a progress of 0.456 gives 45.6, shown as 45%.
        Text(
            text = "Загрузка ${(state.progress * 100).toInt()}%",
            modifier = Modifier.padding(top = 8.dp),
            color = fmTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        Button(
            onClick = onUpdate,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = fmAccent),
            content = updateButtonText,
        )
    }

    // The error shows under either the button or the progress bar. The view model clears it when a
    // new check or download starts.
    state.error?.let {
        Text(
            text = it,
            modifier = Modifier.padding(top = 12.dp),
            color = fmRed,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
