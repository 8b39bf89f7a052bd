package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_clock

import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yHeading
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize

private val OneLineRowMinWidth = 900.dp

/**
 * Reads null when no provider sets a value higher in the tree.
 */
private val LocalSearchWords: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

private val PeekWidth = 280.dp

private val PeekTailWidth = 18.dp

private val PeekTailHeight = 9.dp

/** Default min row height. */
private val RowMinHeight = 44.dp

private val CompactRowMinHeight = 52.dp

private val CompactTitleLineHeight = 17.sp

private val CompactMetaLineHeight = 14.sp

/** Row shape — 10dp rounding. */
private val RowShape = RoundedCornerShape(10.dp)

private val ShiftGlyph = RowGlyph(Res.drawable.calendar_clock, "Shift")

private const val LengthSeparator = " · "

@Composable
fun AgendaHeader(title: String, selectedTab: Int, onSelectTab: (Int) -> Unit) {
    val k = LocalCalendarColors.current
    // Split the title so its last word is drawn in the accent colour.
    val lastSpace = title.lastIndexOf(' ')
    // Header row — title fills the row, the 2-tab switch trails it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 20.dp, end = 28.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no space, lastSpace is -1, so the first span is empty and the whole title takes the
        // accent colour. For "My Events", lastSpace is 2: "My " takes the text colour and "Events"
        // the accent.
        val headline = buildAnnotatedString {
            withStyle(SpanStyle(color = k.text)) {
                // The space stays in the first span, so the two spans join back into the full
                // title.
                append(title.substring(0, lastSpace + 1))
            }
            withStyle(SpanStyle(color = k.accent)) {
                // A title ending in a space leaves this span empty, so nothing is drawn in the
                // accent.
                append(title.substring(lastSpace + 1))
            }
        }
        // The pane title is marked as a heading for screen readers.
        Text(
            headline,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            fontSize = 30.sp,
            modifier = Modifier
                .weight(1f)
                .a11yHeading(),
        )
        // selectedTab and onSelectTab use list positions: 0 is "Upcoming", 1 is "Past".
        SegmentedPill(
            items = listOf(
                "Upcoming",
                "Past",
            ),
            selectedIndex = selectedTab,
            onSelect = onSelectTab,
            modifier = Modifier.width(260.dp).helpTopic("events.upcoming-past"),
            size = SegmentedPillSize.Compact,
        )
    }
}
