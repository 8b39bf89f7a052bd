package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextLayoutResult
import com.ralrazo.help.AnnotationParts
import com.ralrazo.help.putText

// Clears the owner's time annotations when the effect leaves composition.
@Composable
private fun timeAnnotationsEffect(parts: AnnotationParts, owner: Any) = DisposableEffect(parts, owner) {
    onDispose { parts.removeTextFrom(owner) }
}

@Composable
private fun timeAnnotationsLayout(
    parts: AnnotationParts,
    owner: Any,
    layout: MutableState<TextLayoutResult?>,
    split: Int,
    time: String
) = Modifier.onGloballyPositioned { position ->
    // Window-relative text geometry: the times run up to the split, the length follows
    // the separator after it.
    val result = layout.value ?: return@onGloballyPositioned
    val origin = position.positionInWindow()
    // A split of zero or below makes the whole string the times, and no length region is put.
    val times = if (split > 0) split else time.length
    // An empty time with no split puts nothing.
    if (times > 0) {
        parts.putText(owner, "times", result.span(0, times).translate(origin))
    }
    if (split > 0) {
        // The length starts after the three-character separator: for "9:00 – 1h" with split 4,
        // times cover 0..4 and length covers 7..9.
        parts.putText(
            owner, "length", result.span(split + " – ".length, time.length).translate(origin)
        )
    }
}
