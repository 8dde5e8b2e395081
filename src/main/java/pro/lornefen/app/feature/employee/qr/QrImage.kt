/*
 * Renders a QR payload as black squares on a Compose canvas. The payload is encoded into a boolean
 * matrix once per value, and each true cell is drawn as a square whose side comes from the canvas
 * width.
 */
package pro.lornefen.app.feature.employee.qr

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import pro.lornefen.app.core.qr.encodeQrMatrix

/**
 * Draws [payload] as a QR code, squares scaled so the matrix fills the square canvas.
 */
@Composable
fun QrImage(payload: String, modifier: Modifier = Modifier) {
    // Cached per payload, so recomposition re-encodes only when the text changes.
    val matrix = remember(payload) { encodeQrMatrix(payload, 1) }
    val n = matrix.size
    Canvas(modifier = modifier) {
        if (n == 0) return@Canvas
        // Width sets both axes, e.g. width 300 with n 25 gives 12-pixel cells.
        val cell = size.width / n // square canvas; cell size is uniform
        for (y in 0 until n) {
            val row = matrix[y]
            for (x in 0 until n) {
                if (row[x]) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}
