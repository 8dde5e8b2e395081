package pro.lornefen.app.feature.kiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Подписи кнопок экрана сканера.

internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Разрешить") }
/**
 * Top-level vals, so every recomposition passes the same lambda instance as the slot.
 */
internal val openSettingsLabel: @Composable RowScope.() -> Unit = { Text("Открыть настройки") }
internal val retryLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
