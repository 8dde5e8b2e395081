/*
 * Shows a centred offer to turn on biometric sign-in, with an icon, a title, an explanation and
 * two buttons. The accept button walks the context chain to find a FragmentActivity and starts
 * BiometricGate.authenticate with onAccept as a callback. If no such activity is found, it falls
 * back to onDecline. The secondary button calls onDecline directly.
 */
package pro.lornefen.app.feature.auth

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import pro.lornefen.app.core.theme.fmTextSecondary

@Composable
fun BiometricOfferScreen(
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read here during composition, because the click lambda below runs outside composable scope
    // and cannot read LocalContext itself.
    val context = LocalContext.current
    GradientBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The icon is decorative, so it has no content description; the title beside it
            // carries the meaning for screen readers.
            Icon(
                painter = painterResource(R.drawable.ic_fingerprint),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = fmAccent,
            )
            Text(
                text = "Вход по биометрии",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "Входите быстрее и безопаснее — по отпечатку или Face ID, без ввода пароля.",
                modifier = Modifier.padding(top = 8.dp),
                color = fmTextSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Button(
                onClick = {
                    val activity = context.findFragmentActivity()
                    if (activity != null) {
                        // BiometricGate is given onAccept as its second argument. The third
                        // argument is an empty lambda, so that callback does nothing on this
                        // screen.
                        BiometricGate.authenticate(activity, onAccept, {})
                    } else {
                        // With no FragmentActivity there is nothing to host the prompt, so the
                        // button acts as if the user declined.
                        onDecline()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 32.dp),
            ) { Text("Подключить биометрию") }
            TextButton(
                onClick = onDecline,
                modifier = Modifier.padding(top = 4.dp),
            ) { Text("Позже") }
        }
    }
}

/** Ищет FragmentActivity в цепочке ContextWrapper. */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    // A ContextThemeWrapper around the activity is not a FragmentActivity itself, so one step to
    // baseContext reaches the activity and returns it.
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    // Reached once the chain ends in a context that is not a ContextWrapper, without passing any
    // FragmentActivity.
    return null
}
