package pro.lornefen.app.feature.kiosk

import androidx.compose.runtime.DisposableEffectResult

private class FeedbackRelease(private val feedback: KioskFeedback) : DisposableEffectResult {
    /**
     * Calls release() when the effect leaves composition or restarts on new keys.
     */
    override fun dispose() {
        feedback.release()
    }
}
