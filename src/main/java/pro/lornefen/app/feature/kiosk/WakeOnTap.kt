package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.awaitTapToWake(wake: () -> Unit) {
    // The Initial pass sees the down before children do, and requireUnconsumed = false catches it
    // even if it is already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    down.consume()
    wake()
    // Swallow the rest of this tap so it does not also reach the content underneath.
    val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
    // up is null when the gesture was cancelled.
    up?.consume()
}
