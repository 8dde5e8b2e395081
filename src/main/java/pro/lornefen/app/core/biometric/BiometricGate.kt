package pro.lornefen.app.core.biometric

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Обёртка системного биометрического промпта «Войти в LorneFen».
 * AUTHENTICATORS = BIOMETRIC_WEAK (0xFF): любая биометрия класса 2 и выше.
 */
object BiometricGate {

    /**
     * One constant drives both the availability check and the prompt, so canAuthenticate reports
     * exactly what authenticate will accept.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    /** Можно ли включать вход по биометрии прямо сейчас. */
    fun canAuthenticate(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS) ==
            BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Показывает промпт. onSuccess — вход разрешён;
     * onError — пользователь отменил/не прошёл (разблокировка не состоялась).
     */
    fun authenticate(activity: FragmentActivity, onSuccess: () -> Unit, onError: () -> Unit) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }

            // Fires on cancel, the negative button and lockout, not on a single failed match; the
            // prompt stays open then.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                onError()
            }
        }
        val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
        // Negative button text is required because device credential is not among the allowed
        // authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Войти в LorneFen")
            .setSubtitle("Подтвердите вход по биометрии")
            .setNegativeButtonText("Отмена")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}
