package pro.lornefen.app.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Корневая Material 3 тема приложения.
 *
 * Жёсткая светлая палитра (`LorneFenLightColors`) и типографика `LorneFenTypography`,
 * без dynamic color.
 */
@Composable
fun LorneFenTheme(content: @Composable () -> Unit) {
    // Colors are the same on every device, because no dynamic scheme replaces LorneFenLightColors.
    MaterialTheme(
        colorScheme = LorneFenLightColors,
        typography = LorneFenTypography,
        content = content,
    )
}
