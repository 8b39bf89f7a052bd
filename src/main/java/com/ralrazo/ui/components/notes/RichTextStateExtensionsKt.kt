/*
 * Toggles bold, italic, H1, H2 and bullet-list formatting on a rich-text editor state, and tracks
 * which of them are on in a per-state ActiveTextStyle that the is*Active queries read. Each toggle
 * reads the tracked flag to choose between adding and removing the style, then flips the flag; the
 * clear* functions leave the flag off. H1 and H2 are kept exclusive: turning one on clears the
 * other's flag.
 */
@file:JvmName("RichTextStateExtensionsKt")

package com.ralrazo.ui.components.notes

import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.mohamedrejeb.richeditor.model.HeadingStyle
import com.mohamedrejeb.richeditor.model.RichTextState
import java.util.WeakHashMap

/**
 * Format flags are kept here per state object instead of being read back from the editor. Entries
 * are dropped once their state object is no longer referenced elsewhere.
 */
private val activeStyles = WeakHashMap<RichTextState, ActiveTextStyle>()

/**
 * Creates a fresh ActiveTextStyle on the first call for a state; later calls on that state return
 * the same object, so flag changes stick.
 */
fun RichTextState.getActiveStyle(): ActiveTextStyle = activeStyles.getOrPut(this) { ActiveTextStyle() }

fun RichTextState.toBold() {
    val active = getActiveStyle()
    // The direction comes from the tracked flag alone; the editor's current span styles are not
    // consulted.
    if (active.isBold) {
        removeSpanStyle(SpanStyle(fontWeight = FontWeight.Bold))
    } else {
        addSpanStyle(SpanStyle(fontWeight = FontWeight.Bold))
    }
    active.isBold = !active.isBold
}

fun RichTextState.toItalic() {
    val active = getActiveStyle()
    if (active.isItalic) {
        removeSpanStyle(SpanStyle(fontStyle = FontStyle.Italic))
    } else {
        addSpanStyle(SpanStyle(fontStyle = FontStyle.Italic))
    }
    active.isItalic = !active.isItalic
}

fun clearBold(state: RichTextState) { state.getActiveStyle().isBold = false; state.removeSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) }
fun clearItalic(state: RichTextState) { state.getActiveStyle().isItalic = false; state.removeSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) }
fun clearH1(state: RichTextState) { state.getActiveStyle().isH1 = false; state.setHeadingStyle(HeadingStyle.Normal) }
fun clearH2(state: RichTextState) { state.getActiveStyle().isH2 = false; state.setHeadingStyle(HeadingStyle.Normal) }
/**
 * Toggles the list only when the flag says it is on, because toggleUnorderedList flips the list
 * rather than setting it.
 */
fun clearUnorderedList(state: RichTextState) { if (state.getActiveStyle().isUnorderedList) state.toggleUnorderedList(); state.getActiveStyle().isUnorderedList = false }

fun RichTextState.toH1() {
    val active = getActiveStyle()
    if (active.isH1) {
        setHeadingStyle(HeadingStyle.Normal)
    } else {
        setHeadingStyle(HeadingStyle.H1)
        // Setting H1 replaces any H2 heading, so the H2 flag is cleared to match.
        active.isH2 = false
    }
    active.isH1 = !active.isH1
}

fun RichTextState.toH2() {
    val active = getActiveStyle()
    if (active.isH2) {
        setHeadingStyle(HeadingStyle.Normal)
    } else {
        setHeadingStyle(HeadingStyle.H2)
        active.isH1 = false
    }
    active.isH2 = !active.isH2
}

fun RichTextState.toUnorderedList() {
    val active = getActiveStyle()
    toggleUnorderedList()
    active.isUnorderedList = !active.isUnorderedList
}

fun isBoldActive(state: RichTextState): Boolean = state.getActiveStyle().isBold
fun isItalicActive(state: RichTextState): Boolean = state.getActiveStyle().isItalic
fun isH1Active(state: RichTextState): Boolean = state.getActiveStyle().isH1
fun isH2Active(state: RichTextState): Boolean = state.getActiveStyle().isH2
fun isUnorderedListActive(state: RichTextState): Boolean = state.getActiveStyle().isUnorderedList
