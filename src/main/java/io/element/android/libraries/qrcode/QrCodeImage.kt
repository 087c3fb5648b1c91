/*
 * Encodes a string into a QR bit matrix once for each data and margin setting, then paints it on a
 * Canvas: a white background, then one black square per dark module, all of the same size.
 */
package io.element.android.libraries.qrcode

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws [data] as a QR code, dark modules on white; [quietZone] keeps the standard four-module margin around it.
 */
@Composable
fun QrCodeImage(
    data: String,
    modifier: Modifier = Modifier,
    quietZone: Boolean = true,
) {
    val matrix = remember(data, quietZone) {
        // With a requested size of 0×0 the writer returns one matrix cell per module. For example,
        // a 21-module code with a margin of 4 is 29 cells wide.
        QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to if (quietZone) 4 else 0))
    }
    Canvas(modifier) {
        // The white fill also forms the quiet zone around the modules.
        drawRect(Color.White)
        // Fitting the smaller side keeps the cells square. For example, a 290 px canvas and a
        // 29-wide matrix give 10 px cells, drawn from the top-left corner.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
