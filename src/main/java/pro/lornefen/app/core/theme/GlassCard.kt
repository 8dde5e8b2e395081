/*
 * Draws a rounded, 85%-opaque white card with a soft shadow and border, placing the caller's
 * content in a padded column.
 */
package pro.lornefen.app.core.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape feeds both the shadow and the Surface, so the shadow follows the rounded corners.
    val shape = RoundedCornerShape(20.dp)
    // The shadow is chained after the caller's modifier.
    Surface(
        modifier = modifier.shadow(
            elevation = 14.dp,
            shape = shape,
            ambientColor = Color.Black.copy(alpha = 0.14f),
            spotColor = Color.Black.copy(alpha = 0.22f),
        ),
        shape = shape,
        color = Color.White.copy(alpha = 0.85f),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.85f)),
    ) {
        // Padding sits inside the Surface, so the 16 dp inset shows the card colour.
        Column(modifier = Modifier.padding(16.dp)) {
            content()
        }
    }
}
