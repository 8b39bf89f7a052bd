package com.ralrazo

import androidx.compose.ui.graphics.Color

/**
 * Palette holder; onAccent defaults to white when callers omit it.
 */
data class CalendarColors(
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val border: Color,
    val divider: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val accent: Color,
    val accentBg: Color,
    val danger: Color,
    val dstAlt: Color,
    val statusOk: Color,
    val onAccent: Color = Color.White,
) {
    /** [text] under the brand palette's name for it, as some screens write it. */
    val ink: Color get() = text

    /** [onAccent] under the brand palette's name for it, as some screens write it. */
    val accentInk: Color get() = onAccent

    /** [text] under the ringing screens' name for it, the full-strength line on their backdrop. */
    val white100: Color get() = text

    /** [muted] under the ringing screens' name for it, the softer line on their backdrop. */
    val white70: Color get() = muted
}
