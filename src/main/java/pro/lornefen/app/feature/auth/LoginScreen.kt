/*
 * Renders the email-and-password sign-in form. The two fields keep what the user types as local
 * state. The button passes both values to onLogin. Whether a request is running, and any error,
 * come from the LoggedOut state the caller supplies. The screen never decides the outcome itself:
 * the caller must set isSubmitting to lock the button and set errorMessage to show a failure.
 */
package pro.lornefen.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.GlassCard
import pro.lornefen.app.core.theme.GradientBackground
import pro.lornefen.app.core.theme.fmRed
import pro.lornefen.app.session.AuthUiState

/** Вход по email и паролю; кнопка неактивна, пока идёт вход. */
@Composable
fun LoginScreen(
    state: AuthUiState.LoggedOut,
    onLogin: (email: String, password: String) -> Unit,
) {
    // rememberSaveable keeps the typed email through configuration changes and activity
    // recreation; the field starts empty.
    var email by rememberSaveable { mutableStateOf("") }
    // The password is kept in saved instance state the same way, so it survives a rotation like
    // the email does.
    var password by rememberSaveable { mutableStateOf("") }
    GradientBackground {
        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "LorneFen",
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.padding(bottom = 24.dp),
            )
            GlassCard(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
                // PasswordVisualTransformation only masks what is drawn; the unmasked text is what
                // reaches onLogin.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Пароль") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                )
                // The red error line is composed only while errorMessage is non-null.
                state.errorMessage?.let {
                    Text(it, color = fmRed, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
                }
                // Both values are sent exactly as typed, with no checks, so empty fields still
                // reach onLogin. While isSubmitting is true, the button is disabled and its label
                // changes.
                Button(
                    onClick = { onLogin(email, password) },
                    enabled = !state.isSubmitting,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                ) { Text(if (state.isSubmitting) "Вход…" else "Войти") }
            }
        }
    }
}
