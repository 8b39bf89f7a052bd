package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.sharing.eventlink.Invite

// Summarises an invite's places and how many of them hold a guest who is going.
private fun placesWords(invite: Invite): String {
    val n = invite.places.size
    // An empty list reads "None", not "0 places".
    if (n == 0) return "None"
    // Only guests whose answer is exactly "GOING" count; a place with no guest or another answer
    // adds nothing. With 3 places and 2 going this reads "3 places, 2 named".
    val named = invite.places.count { it.guest?.answer == "GOING" }
    val base = if (n == 1) "1 place" else "$n places"
    return if (named > 0) "$base, $named named" else base
}

// Single-line table cell with a fixed width.
@Composable
private fun Cell(text: String, width: Dp, mono: Boolean = false, muted: Boolean = false) {
    val t = LocalCalendarColors.current
    // The end padding sits inside the fixed width, so text gets width minus 8dp before
    // ellipsizing.
    Text(
        text,
        color = if (muted) t.muted else t.text,
        fontSize = 13.sp,
        fontFamily = if (mono) LocalMonoFontFamily.current else LocalBodyFontFamily.current,
        fontWeight = if (mono) FontWeight.Bold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.width(width).padding(end = 8.dp)
    )
}
