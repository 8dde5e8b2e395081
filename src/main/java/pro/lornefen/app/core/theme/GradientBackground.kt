package pro.lornefen.app.core.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

/**
 * Подложка экрана: вертикальный градиент на весь размер — сверху `fmBackground`,
 * к низу переходит в полупрозрачный `fmLavender`.
 */
@Composable
fun GradientBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The 0.55 stop keeps the top 55% flat fmBackground, so only the lower 45% blends toward
    // fmLavender at 90% alpha. fillMaxSize follows the caller's modifier and fills the bounds it
    // leaves.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to fmBackground,
                        0.55f to fmBackground,
                        1f to fmLavender.copy(alpha = 0.9f),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
