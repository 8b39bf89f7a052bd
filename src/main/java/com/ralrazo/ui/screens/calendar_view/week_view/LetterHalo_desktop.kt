package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

/**
 * Wrap an alpha mask (one `0..255` value per pixel) as the stamp [haloOf]
 * tints. The shape rides in the alpha channel of white pixels; the colour is
 * supplied at draw time by a [androidx.compose.ui.graphics.ColorFilter].
 *
 * **Desktop actual:** uses a plain Skia bitmap wrapped as a Compose
 * [ImageBitmap].
 */
internal fun alphaMaskBitmap(alpha: IntArray, width: Int, height: Int): ImageBitmap {
    // Four bytes per pixel in R, G, B, A order, matching RGBA_8888 below.
    val pixels = ByteArray(alpha.size * 4)
    for (i in alpha.indices) {
        pixels[i * 4 + 0] = 0xFF.toByte()
        pixels[i * 4 + 1] = 0xFF.toByte()
        pixels[i * 4 + 2] = 0xFF.toByte()
        // toByte keeps the low 8 bits, so values 128..255 become negative bytes but still hold the
        // same unsigned alpha.
        pixels[i * 4 + 3] = alpha[i].toByte()
    }
    val bitmap = org.jetbrains.skia.Bitmap().also {
        it.allocPixels(
            org.jetbrains.skia.ImageInfo(
                width,
                height,
                org.jetbrains.skia.ColorType.RGBA_8888,
                org.jetbrains.skia.ColorAlphaType.UNPREMUL,
            )
        )
        // The array covers width × height pixels only when alpha holds exactly that many entries.
        it.installPixels(pixels)
    }
    return bitmap.asComposeImageBitmap()
}
