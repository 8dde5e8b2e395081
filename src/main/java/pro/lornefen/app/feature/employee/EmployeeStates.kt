/*
 * Shared building blocks for employee screens. ErrorState is a centred message with a retry
 * button, and LoadingState is a centred spinner. employeeErrorMessage maps ApiError subtypes to
 * Russian messages: it shows a validation message as is, uses a server message only when it is not
 * blank, and turns any other throwable into a generic phrase. employeeCurrency returns the
 * organization currency from preferences, or "RUB" when that value is null or blank.
 */
package pro.lornefen.app.feature.employee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pro.lornefen.app.core.theme.fmTextSecondary
import pro.lornefen.app.data.prefs.AppPreferences
import pro.lornefen.app.data.remote.ApiError

/** Ошибка загрузки экрана: текст и кнопка «Повторить». */
@Composable
fun ErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // Fills the space it gets and centres its content both ways, so the message sits in the middle
    // of the screen.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = fmTextSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        // The button only calls onRetry. Showing progress is left to the caller swapping in
        // another state.
        Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) { Text("Повторить") }
    }
}

/** Загрузка экрана: индикатор по центру. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    // Used while no data exists yet; it takes the whole area so layout does not jump when content
    // arrives.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Текст ошибки для экранов сотрудника — как у SessionViewModel для уже вошедшего пользователя. */
fun employeeErrorMessage(e: Throwable): String = when (e) {
    is ApiError.ValidationError -> e.msg
    is ApiError.Unauthorized -> "Сессия истекла, войдите снова"
    is ApiError.NetworkError -> "Нет соединения с сервером"
    is ApiError.RateLimited -> "Слишком много попыток, попробуйте позже"
    is ApiError.ServerError -> e.msg.ifBlank { "Ошибка сервера" }
    is ApiError.NotFound -> "Сервис недоступен"
    else -> "Что-то пошло не так"
}

/** Валюта организации; "RUB", пока она не известна. */
fun employeeCurrency(prefs: AppPreferences): String =
    prefs.organizationCurrency?.takeIf { it.isNotBlank() } ?: "RUB"
