package pro.lornefen.app.core.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import pro.lornefen.app.core.theme.fmAccent

/** Мини-график: ломаная по [values] слева направо, от минимума (низ) до максимума (верх). */
@Composable
fun Sparkline(values: List<BigDecimal>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        if (values.size < 2) return@Canvas
        val points = values.map { it.toFloat() }
        val min = points.min()
        val range = (points.max() - min).takeIf { it > 0f } ?: 1f
        val stepX = size.width / (points.size - 1)
        val path = Path()
        points.forEachIndexed { i, v ->
            val p = Offset(i * stepX, size.height - (v - min) / range * size.height)
            if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
        }
        drawPath(path, color = fmAccent, style = Stroke(width = 2.dp.toPx()))
    }
}
