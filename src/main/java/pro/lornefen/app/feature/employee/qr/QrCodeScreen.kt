/*
 * Shows the employee's QR pass. QrCodeScreen ties a QrViewModel to the lifecycle and hands its
 * state to QrContent, which chooses between the error, loading and code views. The view model's
 * refresh runs only between start and stop, so the screen calls start when the lifecycle reaches
 * STARTED, and stop when it stops or leaves composition. QrContent takes everything as parameters,
 * which lets the preview feed it a fixed state.
 */
package pro.lornefen.app.feature.employee.qr

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.data.service.mock.MockData
import pro.lornefen.app.feature.employee.ErrorState
import pro.lornefen.app.feature.employee.LoadingState
import pro.lornefen.app.navigation.LocalAppContainer

/** QR-пропуск сотрудника; код обновляется, пока экран виден. */
@Composable
fun QrCodeScreen(
    displayName: String?,
    organizationName: String?,
    vm: QrViewModel = viewModel(factory = QrViewModel.factory(LocalAppContainer.current)),
) {
    // Collection pauses below STARTED, which matches the start/stop window of the effect below.
    val state by vm.state.collectAsStateWithLifecycle()
    // The view model never starts itself: refresh only while the tab is started.
    LifecycleStartEffect(vm) {
        // The effect is keyed to vm, so a different view model instance stops the old loop and
        // starts the new one.
        vm.start()
        onStopOrDispose { vm.stop() }
    }
    // The loop retries on its own timer; a tap restarts it at once.
    QrContent(state, displayName, organizationName, onRetry = { vm.stop(); vm.start() })
}

/** The close button shows only when [onClose] is given; the tab has nothing to close. */
@Composable
fun QrContent(
    state: QrUiState,
    displayName: String?,
    organizationLabel: String?,
    onClose: (() -> Unit)? = null,
    onRetry: () -> Unit = {},
) {
    val payload = state.payload
    // A payload wins over an error. With both set, the code stays on screen and the error is not
    // shown. Only when there is no payload does an error replace the loading indicator.
    when {
        payload == null && state.error != null -> ErrorState(state.error, onRetry)
        payload == null -> LoadingState()
        else -> Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            displayName?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
            organizationLabel?.let { Text(it, color = fmTextSecondary, style = MaterialTheme.typography.bodyMedium) }
            // The white backing with a 16 dp margin gives the code a light border in any theme.
            // The code itself is drawn at 240 dp.
            Box(modifier = Modifier.background(Color.White).padding(16.dp)) {
                QrImage(payload, Modifier.size(240.dp))
            }
            Text(
                "Покажите код на входе. Он обновляется автоматически.",
                color = fmTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            onClose?.let { TextButton(onClick = it) { Text("Закрыть") } }
        }
    }
}

/**
 * Preview content: mock payload, fixed sample labels, and a close action that does nothing.
 */
@Preview
@Composable
private fun QrPreview() {
    QrContent(
        state = QrUiState(
            payload = MockData.employeeQr.payload,
        ),
        displayName = "Мишен Контрол",
        organizationLabel = "Ресторан Бриз",
        onClose = {
        },
    )
}
