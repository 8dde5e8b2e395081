/*
 * Renders a money amount as one line of text whose font size shrinks to fit, colored from the
 * surrounding content color.
 */
package pro.lornefen.app.core.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import pro.lornefen.app.core.util.formatAmount

/**
 * `AmountText` — рендер суммы: форматирует её через `formatAmount` из
 * `pro.lornefen.app.core.util` и выводит одной строкой с авто-подбором размера шрифта.
 */
@Composable
fun AmountText(amount: BigDecimal, currencyCode: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.headlineMedium) {
    // Formatting runs again on every recomposition, since the result is not remembered.
    val formatted = formatAmount(amount, currencyCode)
    // Any color in the passed style is replaced by LocalContentColor. StepBased tries sizes in 1sp
    // steps between 28sp and 14sp, so the ellipsis appears only when the text still overflows at
    // 14sp.
    BasicText(
        text = formatted,
        modifier = modifier,
        style = style.copy(color = LocalContentColor.current),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = 28.sp, stepSize = 1.sp),
    )
}
