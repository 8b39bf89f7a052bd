/*
 * Wraps a no-argument callback as a PointerInputEventHandler: each tap detected on the element
 * runs onTitleTap, and the tap position is ignored.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PointerCalendarHeaderTapHandler(
    private val onTitleTap: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onTitleTap() })
    }
}
