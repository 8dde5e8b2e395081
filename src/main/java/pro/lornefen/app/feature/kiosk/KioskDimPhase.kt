package pro.lornefen.app.feature.kiosk

import android.view.Window
import android.view.WindowManager

/** Фаза затемнения экрана киоска. */
internal enum class KioskDimPhase { FULL, DIMMED, SCREEN_OFF_ALLOWED }

/** Без сканов и касаний столько времени — экран приглушается. */
internal const val KIOSK_DIM_AFTER_MS = 2 * 60_000L

/** Ещё столько после затемнения — экрану разрешено погаснуть. */
internal const val KIOSK_SCREEN_OFF_AFTER_MS = 10 * 60_000L

/** Яркость окна в фазе [KioskDimPhase.DIMMED] (0..1). */
internal const val KIOSK_DIM_BRIGHTNESS = 0.05f

/** Яркость окна по фазе; в [KioskDimPhase.SCREEN_OFF_ALLOWED] экран больше не держится включённым. */
internal fun Window.applyDimPhase(phase: KioskDimPhase) {
    attributes = attributes.apply {
        screenBrightness = if (phase == KioskDimPhase.FULL) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            KIOSK_DIM_BRIGHTNESS
        }
    }
    if (phase == KioskDimPhase.SCREEN_OFF_ALLOWED) {
        clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
