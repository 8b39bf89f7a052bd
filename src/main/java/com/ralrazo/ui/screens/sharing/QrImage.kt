package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws the QR code's modules as filled squares on a canvas. Each module is a square half a
 * pixel wider than its slot so adjacent modules overlap and leave no hairline seams between them.
 */
@Composable
fun QrImage(qr: QrCode, modifier: Modifier = Modifier) {
    // Rebuild the draw block only when the matrix changes, not on every recomposition.
    val draw = remember<DrawScope.() -> Unit>(qr) {
        { drawQr(qr) }
    }
    // The draw block is remembered per matrix, so a new QrCode yields a new block and the canvas
    // redraws.
    Canvas(modifier = modifier, onDraw = draw)
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawQr(qr: QrCode) {
    // Scale the matrix to fit the shorter side of the canvas.
    val module = minOf(size.width, size.height) / qr.size

    // With a 300x200 canvas and a 25-module code, modules are 8 px. The code fills a 200 px square
    // at the top left, and the extra width stays empty.
    for (y in 0 until qr.size) {
        for (x in 0 until qr.size) {
            // Only dark modules are painted. Light ones show whatever lies behind the canvas.
            if (qr.get(x, y)) {
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(x * module, y * module),
                    size = Size(module + 0.5f, module + 0.5f),
                )
            }
        }
    }
}
