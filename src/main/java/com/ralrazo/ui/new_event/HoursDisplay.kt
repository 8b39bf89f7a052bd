package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/** Placeholders shown while an hour or duration field has no value. */
internal const val BlankTime = "--:--"
internal const val BlankDuration = "--"

/** The hour / duration value shown — a blank field, or one with no value,
 *  shows its placeholder. */
internal fun hourText(fieldState: HourFieldState, value: String?, blank: String): String =
    if (fieldState == HourFieldState.Blank) blank else value ?: blank

/** The text colour for an hour: the default for a stated hour, muted for a
 *  derived one and faint for a blank one. */
internal fun hourColour(fieldState: HourFieldState, colors: CalendarColors): Color? = when (fieldState) {
    // Null leaves the colour to the caller, so a stated hour keeps the default text colour.
    HourFieldState.Stated -> null
    HourFieldState.Derived -> colors.muted
    HourFieldState.Blank -> colors.faint
}

/** The badge, and whether it takes the accent style; only a blank hour gets
 *  the accent. */
internal fun hourBadgeText(fieldState: HourFieldState, clearable: Boolean): String = when (fieldState) {
    // The clear hint appears only when the caller says the value can be cleared.
    HourFieldState.Stated -> if (clearable) "Set · clear" else "Set"
    HourFieldState.Derived -> "Derived"
    HourFieldState.Blank -> "Per shift"
}

internal fun hourBadgeAccented(fieldState: HourFieldState): Boolean =
    fieldState == HourFieldState.Blank

/** A small rounded label, clickable when [onClick] is given. */
@Composable
fun HourBadge(text: String, accented: Boolean, onClick: (() -> Unit)?) {
    // Colours and font come from composition locals, so the badge follows the surrounding theme.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // Clip comes before background so the fill takes the rounded corners, and clickable comes
    // before padding so the padded area also takes taps.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (accented) colors.accentBg else colors.surface2)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = if (accented) colors.accent else colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}
