package com.ralrazo.ui.adaptive

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/** Хранит координаты слоя и отдаёт его границы в окне, пока слой прикреплён. */
internal class WindowPlace {
    var coordinates: LayoutCoordinates? = null

    /**
     * Returns null before the first placement and once the layer is detached.
     */
    fun bounds(): Rect? = coordinates?.takeIf { it.isAttached }?.let(LayoutCoordinates::boundsInWindow)
}
