package pro.lornefen.app.feature.kiosk

import android.media.AudioManager
import android.media.ToneGenerator

/** Короткий звуковой сигнал киоска при показе исхода скана; [release] — при уходе с экрана. */
class KioskFeedback {
    private val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)

    fun play(outcome: KioskOutcome) {
        val type = if (outcome is KioskOutcome.Rejected) ToneGenerator.TONE_PROP_NACK else ToneGenerator.TONE_PROP_ACK
        tone.startTone(type, TONE_MS)
    }

    fun release() = tone.release()

    private companion object {
        const val TONE_MS = 200
    }
}
