package com.ralrazo.ui.screens.sharing

/**
 * Square QR code module matrix, stored row by row; `true` marks a dark module.
 */
class QrCode(val size: Int, private val modules: BooleanArray) {
    /**
     * Rows are stored in order, so (2, 1) at size 21 reads index 23.
     */
    operator fun get(x: Int, y: Int): Boolean = modules[y * size + x]
    companion object {
        fun of(size: Int, isDark: (x: Int, y: Int) -> Boolean): QrCode =
            QrCode(size, BooleanArray(size * size) { i -> isDark(i % size, i / size) })
    }
}
