package com.ralrazo.help

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swallows taps on a callout card so they don't reach the canvas behind it.
 */
internal object AnnotationLabelCardTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Detecting the tap consumes it, so awaitOpenPart sees it consumed and opens nothing.
        detectTapGestures(onTap = {})
    }
}
