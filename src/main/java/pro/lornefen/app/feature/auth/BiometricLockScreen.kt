/*
 * Shows the lock screen for a locked session, with its behaviour chosen by the fail count in the
 * given state. With no failures it opens the biometric prompt by itself, at one failure a retry
 * button appears, and from two failures on only logout is offered. The prompt needs a
 * FragmentActivity, found by walking the context's wrapper chain; when none is found, onError runs
 * instead of the prompt.
 */
package pro.lornefen.app.feature.auth

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import pro.lornefen.app.R
import pro.lornefen.app.core.biometric.BiometricGate
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.core.theme.fmAccent
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.session.AuthUiState

/**
 * Экран блокировки. При первом показе — автозапрос биометрии.
 *
 * - 0 неудач: автоматически зовём `BiometricGate.authenticate`.
 * - 1 неудача: показываем «Попробуйте ещё раз» + кнопка «Повторить».
 * - ≥2 неудач: «Авторизация не удалась» + кнопка «Выйти».
 *
 * `FragmentActivity` берём из LocalContext — `BiometricGate.authenticate` его требует.
 */
@Composable
fun BiometricLockScreen(
    state: AuthUiState.Locked,
    onSuccess: () -> Unit,
    onError: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the context, so the chain is walked again only if the context changes; the result
    // may be null.
    val activity = remember(context) { context.findFragmentActivity() }

    // Автозапрос только при первом показе и только если неудач ещё не было.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so a later change of failCount from 0 to 1 does not
        // relaunch the prompt, and retries come only from the button.
        if (state.failCount == 0) {
            launchPrompt(activity, onSuccess, onError)
        }
    }

    GradientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_fingerprint),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = fmAccent,
            )
            Text(
                text = "LorneFen",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(top = 16.dp),
            )

            // A failCount of 0 or below matches no branch, so only the icon and title are shown.
            when {
                state.failCount == 1 -> {
                    Text(
                        text = "Попробуйте ещё раз",
                        style = MaterialTheme.typography.bodyMedium,
                        color = fmTextSecondary,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // Uses the same helper as the automatic prompt, so a missing activity also
                    // ends in onError here.
                    Button(
                        onClick = { launchPrompt(activity, onSuccess, onError) },
                        modifier = Modifier.padding(top = 24.dp),
                    ) { Text("Повторить") }
                }
                // No prompt can be started from this branch.
                state.failCount >= 2 -> {
                    Text(
                        text = "Авторизация не удалась",
                        style = MaterialTheme.typography.bodyMedium,
                        color = fmRed,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    Button(
                        onClick = onLogout,
                        modifier = Modifier.padding(top = 24.dp),
                    ) { Text("Выйти") }
                }
            }
        }
    }
}

private fun launchPrompt(
    activity: FragmentActivity?,
    onSuccess: () -> Unit,
    onError: () -> Unit,
) {
    // Which callback fires after the prompt is left to BiometricGate.
    if (activity != null) {
        BiometricGate.authenticate(activity, onSuccess, onError)
    } else {
        onError() // редкий кейс: Activity не FragmentActivity
    }
}

/**
 * Follows baseContext until it reaches a FragmentActivity; for example, a wrapper around a wrapper
 * around the activity yields the activity after two steps.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    // Reached when the chain ends at a non-wrapper base context without passing a
    // FragmentActivity.
    return null
}
