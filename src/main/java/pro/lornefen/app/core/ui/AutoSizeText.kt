package pro.lornefen.app.core.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * `AutoSizeText` — строковый вариант `AmountText` для уже отформатированных подписей:
 * одна строка, размер шрифта подбирается `TextAutoSize.StepBased` от `minSp` до `maxSp`,
 * при переполнении — многоточие.
 */
@Composable
fun AutoSizeText(text: String, modifier: Modifier = Modifier, color: Color = LocalContentColor.current, minSp: Int = 14, maxSp: Int = 28) {
    // Unlike AmountText, the color can be passed in, and the style is always headlineMedium. With
    // the defaults, the font size steps 1 sp between 28 and 14, giving 15 candidate sizes.
    BasicText(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.headlineMedium.copy(color = color),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(minFontSize = minSp.sp, maxFontSize = maxSp.sp, stepSize = 1.sp),
    )
}
