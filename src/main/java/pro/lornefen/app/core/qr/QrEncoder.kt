package pro.lornefen.app.core.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Converts a string to a 2D boolean grid (true = dark module).
 */
fun encodeQrMatrix(content: String, size: Int = 512): Array<BooleanArray> {
    // Empty content fails here with an IllegalArgumentException.
    require(content.isNotEmpty()) { "QR content must not be empty" }
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        // Small quiet zone margin.
        EncodeHintType.MARGIN to 1,
    )
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    // Rows come from y, so callers index result[y][x], while BitMatrix.get takes (x, y).
    return Array(matrix.height) { y ->
        BooleanArray(matrix.width) { x -> matrix[x, y] }
    }
}
