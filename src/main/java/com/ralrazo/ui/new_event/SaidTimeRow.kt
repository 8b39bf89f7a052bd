/*
 * Renders a said time as one muted line on a rounded surface, using the calendar's colors and body
 * font. The wording has three cases: a bold accent "Which zone?" prompt while the zone is in
 * question, a note that the local time follows the date when the said time awaits one, and
 * otherwise just the zone name. Only the question case makes the row clickable, calling
 * onOpenQuestion.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable

/**
 * Shows the time as it was said and the zone it was said in. While the zone is in question the row
 * asks for it and opens the question when clicked.
 */
@Composable
fun SaidTimeRow(
    said: SaidTime,
    inQuestion: Boolean,
    onOpenQuestion: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // With an end time the clock reads as a range, start then " to " then end; without one, only
    // the start shows.
    val clock = formatClock(said.time) +
        (said.endTime?.let { " to ${formatClock(it)}" } ?: "")
    val text = buildAnnotatedString {
        append("Said as $clock ${said.zoneSaid}")
        when {
            inQuestion -> {
                append(". ")
                withStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Bold)) {
                    append("Which zone?")
                }
            }
            // This is checked after inQuestion, so a row still asking for its zone never shows the
            // date note.
            said.awaitsDate -> append(" (${said.zoneName}). The time here follows the date.")
            else -> append(" (${said.zoneName}).")
        }
    }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .helpTopic("form.which-zone")
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surface)
            .then(
                if (inQuestion) {
                    val interaction = remember { MutableInteractionSource() }
                    // indication = null draws no press effect. The clickable sits after clip and
                    // background but before the inner padding, so the whole rounded area, padding
                    // included, takes the click.
                    Modifier.clickable(interaction, indication = null, onClick = onOpenQuestion)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = colors.muted,
        fontSize = 12.5.sp,
        fontFamily = bodyFont,
        lineHeight = 18.sp,
    )
}
