package pro.lornefen.app.feature.kiosk

import android.app.Activity
import android.view.WindowManager
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

private class KioskOrientationRestore(
    private val window: Window?,
    private val originalOrientation: Int?,
    private val activity: Activity,
) : DisposableEffectResult {
    /**
     * A null window skips the flag; a null originalOrientation leaves the current orientation as
     * is.
     */
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        originalOrientation?.let { activity.requestedOrientation = it }
    }
}
