/*
 * Shows the kiosk screen: a full-screen scanner under a header, the outcome of each scan, a
 * forced-logout cover, and hidden service, rename and diagnostics screens. Scan and camera
 * callbacks go into KioskViewModel, and its collected state drives every overlay. An idle timer
 * moves the window from FULL to DIMMED to SCREEN_OFF_ALLOWED. A tap while dimmed, a busy change or
 * a new outcome restarts that timer. While shown, the screen holds the orientation and keeps the
 * display on, and all of this is undone on dispose; the remaining slot lambdas are shared button
 * and label contents.
 */
package pro.lornefen.app.feature.kiosk

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.lornefen.app.R
import pro.lornefen.app.core.kiosk.kioskDisplayZone
import pro.lornefen.app.feature.kiosk.diagnostics.DiagnosticsScreen
import pro.lornefen.app.navigation.LocalAppContainer
import pro.lornefen.app.session.AuthUiState

/**
 * Экран киоска: сканер на весь экран, шапка с логотипом и организацией, полоса состояния,
 * полноэкранный исход скана и экран принудительного выхода. Пока он показан, ориентация
 * удерживается, а экран не гаснет, пока не простоит без дела ([KioskDimPhase]); фоновый цикл
 * ([KioskBackgroundWorker]) живёт вместе с ним. Удержание скрытой зоны открывает сервисную панель.
 */
@Composable
fun KioskScaffold(
    state: AuthUiState.LoggedIn,
    onLogout: () -> Unit,
    onCheckUpdates: () -> Unit,
    updateStatusText: String,
    updateAvailable: Boolean,
) {
    val container = LocalAppContainer.current
    // viewModel() scopes the model to the current ViewModelStoreOwner, so it survives
    // recomposition; the factory only builds it the first time.
    val vm: KioskViewModel = viewModel(factory = KioskViewModel.factory(container))
    val ui by vm.state.collectAsStateWithLifecycle()
    // Read once on first composition and handed to both the background worker and the diagnostics
    // screen, so both count from the same moment; elapsedRealtime is not moved by wall-clock
    // changes.
    val appStartElapsedMs = remember { SystemClock.elapsedRealtime() }
    // A new outcome starts unreported.
    var reported by remember(ui.outcome) { mutableStateOf(false) }
    val activity = LocalActivity.current

    val scope = rememberCoroutineScope()
    var servicePanel by remember { mutableStateOf(false) }
    // A null value means no rename dialog; a non-null value is the dialog's starting text, set
    // only after loadDeviceName returns.
    var nameDraft by remember { mutableStateOf<String?>(null) }
    var diagnostics by remember { mutableStateOf(false) }
    var dim by remember { mutableStateOf(KioskDimPhase.FULL) }
    // Used only as an effect key: each wake tap increments it, and the change restarts the idle
    // timer even if busy and outcome did not change.
    var wakes by remember { mutableIntStateOf(0) }
    // Remembered for the screen's lifetime and released by the DisposableEffect below when the
    // screen leaves composition.
    val feedback = remember { KioskFeedback() }

    KioskBackgroundWorker(vm, container, appStartElapsedMs)

    DisposableEffect(feedback) {
        onDispose { feedback.release() }
    }
    // Keyed on the outcome, so feedback plays once for each new outcome; clearing it to null plays
    // nothing.
    LaunchedEffect(ui.outcome) { ui.outcome?.let(feedback::play) }

    // A tap, a scan (busy) or an outcome brings the screen back to full and starts the idle time over.
    LaunchedEffect(wakes, ui.busy, ui.outcome) {
        dim = KioskDimPhase.FULL
        // Worked example: with no taps, scans or outcomes, the phase becomes DIMMED at 2 minutes
        // and SCREEN_OFF_ALLOWED at 12 minutes (2 + 10). Any key change cancels this coroutine
        // mid-delay, and the new run starts again at FULL.
        delay(KIOSK_DIM_AFTER_MS)
        dim = KioskDimPhase.DIMMED
        delay(KIOSK_SCREEN_OFF_AFTER_MS)
        dim = KioskDimPhase.SCREEN_OFF_ALLOWED
    }
    // The window is touched only when the phase changes; without an activity nothing is applied.
    LaunchedEffect(dim) { activity?.window?.applyDimPhase(dim) }

    DisposableEffect(activity) {
        val window = activity?.window
        val originalOrientation = activity?.requestedOrientation
        // Added up front so the display stays on before the first dim-phase effect runs.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current when the screen appears;
        // the previous request is saved above for restoring.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        onDispose {
            // Brightness returns to the system value before the flag is cleared, so leaving from a
            // dimmed phase does not leave the window at 0.05.
            window?.applyDimPhase(KioskDimPhase.FULL)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            originalOrientation?.let { activity.requestedOrientation = it }
        }
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(dim) {
            // Keyed on dim, so the handler is rebuilt on each phase change. While FULL no wake
            // handler is installed; when dimmed, each tap reported by awaitTapToWake bumps wakes.
            if (dim != KioskDimPhase.FULL) awaitEachGesture { awaitTapToWake { wakes++ } }
        },
    ) {
        // Drawn first, so every later child of the Box is layered above the camera preview.
        KioskScannerScreen(
            onScanned = vm::onScanned,
            onCameraError = vm::recordCameraError,
            modifier = Modifier.fillMaxSize(),
        )
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter)) {
            KioskBanner(ui, ui.attentionCount, updateAvailable, kioskDisplayZone(container.prefs))
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(Modifier.size(44.dp), content = kioskLogoImage)
                Text(
                    text = state.organizationName.orEmpty(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                // This is the same busy flag that restarts the idle timer, so the spinner never
                // shows on a dimmed screen.
                if (ui.busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                }
            }
        }
        // Hidden hotspot: a 5-second hold opens the service panel.
        Box(
            Modifier.align(Alignment.TopEnd).size(72.dp).pointerInput(Unit) {
                // awaitEachGesture restarts hold detection for every new gesture, so the panel can
                // be opened again after it is dismissed.
                awaitEachGesture { awaitShutterHold { servicePanel = true } }
            },
            content = kioskShutterHotspotContent,
        )
        ui.outcome?.let { outcome ->
            val dismiss = {
                reported = false
                vm.clearOutcome()
            }
            // The overlay's expiry runs the same dismiss as the button: it resets reported first
            // and then clears the outcome in the view model.
            OutcomeOverlay(outcome, reported, onExpired = dismiss)
            if (!reported) {
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Only Opened and Closed outcomes can be reported as an error. After
                    // reporting, reported hides this row while the overlay itself remains until
                    // dismissed.
                    if (outcome is KioskOutcome.Opened || outcome is KioskOutcome.Closed) {
                        OutlinedButton(
                            onClick = {
                                vm.reportError()
                                reported = true
                            },
                            content = errorText,
                        )
                    }
                    Button(onClick = dismiss, content = gotItLabel)
                }
            }
        }
        // Placed after the outcome overlay and filled with black, so it hides the scanner and any
        // outcome until the login button is pressed.
        if (ui.forcedLogout) {
            Column(
                modifier = Modifier.fillMaxSize().background(Color.Black).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            ) {
                Text(
                    text = "Киоск разлогинен",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "Позовите менеджера",
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Button(
                    onClick = {
                        // The outcome is cleared too, so the same code is read again after login.
                        vm.clearForcedLogout()
                        vm.clearOutcome()
                        onLogout()
                    },
                    content = loginLabel,
                )
            }
        }
        if (diagnostics) {
            // Each opening gets its own view model store, so the logs are read anew; closing clears it.
            val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
            // Clearing the store on dispose clears every view model the diagnostics screen created
            // in it.
            DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                DiagnosticsScreen(onClose = { diagnostics = false }, appStartElapsedMs = appStartElapsedMs)
            }
        }
    }

    // Each panel action closes the panel before acting, so the panel never stays open under the
    // rename dialog or diagnostics.
    if (servicePanel) {
        KioskServicePanel(
            updateStatusText = updateStatusText,
            onRename = {
                servicePanel = false
                scope.launch { nameDraft = loadDeviceName(container) }
            },
            onDiagnostics = {
                servicePanel = false
                diagnostics = true
            },
            onCheckUpdates = onCheckUpdates,
            onLogout = {
                servicePanel = false
                onLogout()
            },
            onDismiss = { servicePanel = false },
        )
    }
    // Saving keeps the dialog open until saveDeviceName returns in scope, and only then clears
    // nameDraft; dismissing clears it at once without saving.
    nameDraft?.let { initial ->
        KioskNameDialog(
            initial = initial,
            onSave = { name ->
                scope.launch {
                    saveDeviceName(container, name)
                    nameDraft = null
                }
            },
            onDismiss = { nameDraft = null },
        )
    }
}

// Слоты-лямбды экрана киоска; ничего не захватывают, поэтому создаются один раз.

internal val kioskLogoImage: @Composable BoxScope.() -> Unit = {
    Image(
        painter = painterResource(R.drawable.ic_kiosk_logo),
        contentDescription = null,
        modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
    )
}

internal val loginLabel: @Composable RowScope.() -> Unit = { Text("Войти") }

internal val errorText: @Composable RowScope.() -> Unit = { Text("Это ошибка") }

// Пустое содержимое hotspot.
internal val kioskShutterHotspotContent: @Composable BoxScope.() -> Unit = {}

internal val gotItLabel: @Composable RowScope.() -> Unit = { Text("Понятно") }

internal val saveLabel: @Composable RowScope.() -> Unit = { Text("Сохранить") }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

/**
 * Unlike the button labels, this one has no RowScope receiver, so it fits a plain composable slot.
 */
internal val kioskNameLabel: @Composable () -> Unit = { Text("Имя киоска") }
