package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** The ShiftGrid key that marks a day off duty. */
const val DayOffKeyId = "off"

/** How many ShiftGrid keys sit in one row. */
private const val KeysPerRow = 4

/** The shape of every ShiftGrid key. */
private val KeyShape = RoundedCornerShape(12.dp)

/** The fixed height of a ShiftGrid key. */
private val KeyHeight = 46.dp

/** Spacing between non-adjacent ShiftGrid keys; adjacent keys use [PickedGap] instead. */
private val KeyGap = 9.dp

/** Spacing between *adjacent* ShiftGrid keys. Non-adjacent keys use [KeyGap]. */
private val PickedGap = 2.dp

/** The width of the ring drawn around a highlighted ShiftGrid key. */
private val PickedRing = 2.5.dp

/** Translucent fill alpha for a key that is waiting. */
private const val WaitingAlpha = 0.4f

/** Builds a label from the hint: the day in bold followed by a space, if present, then the rest. */
fun PointerHint.annotated(): AnnotatedString = buildAnnotatedString {
    if (day != null) {
        // The bold span covers the day alone and never the separator or the rest.
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(day) }
        // The separator is added only with a day, so a label without one never starts with a
        // space; a day "Mon" and rest "early" give "Mon early".
        append(" ")
    }
    // When day is null, the label is exactly rest.
    append(rest)
}
