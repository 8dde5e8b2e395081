package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private const val SHUTTER_LOCK_HOLD_MS = 5_000L

internal suspend fun AwaitPointerEventScope.awaitShutterHold(onTriggered: () -> Unit) {
    // The down is not consumed, so an ordinary tap still reaches other handlers;
    // only a long hold triggers.
    awaitFirstDown(requireUnconsumed = false)
    // null means the pointer was still down when the timeout ran out.
    val released = withTimeoutOrNull(SHUTTER_LOCK_HOLD_MS) { waitForUpOrCancellation(); true }
    // A release or cancellation within 5,000 ms returns non-null, so nothing fires.
    if (released == null) {
        // Fires while the finger is still down, not on release.
        onTriggered()
        // Wait for the hold to end before the gesture starts over.
        waitForUpOrCancellation()
    }
}
