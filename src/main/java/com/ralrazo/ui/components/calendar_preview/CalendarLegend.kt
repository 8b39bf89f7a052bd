/*
 * Renders a calendar legend: a rounded panel, filled with the palette's surface2 colour, stacking
 * a heading, an optional hint and a wrapping row of entries, each a small day disc beside its
 * label. CalendarLegend composes the smaller pieces in that order. Every piece takes its colours
 * from the same CalendarColors passed down, so one palette switch restyles the whole legend. Text
 * pieces take their font from LocalBodyFontFamily and so follow whatever body font the surrounding
 * composition provides. Three previews render sample legends with the light and dark sand
 * palettes.
 */
package com.ralrazo.ui.components.calendar_preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Fixed side length for every legend disc, so all swatches are the same size whatever their label
 * length.
 */
private val SwatchSize = 28.dp

/**
 * Entries are drawn in list order, and an empty list leaves only the heading and any hint. The
 * caller's modifier comes before fillMaxWidth, background and padding, so padding passed in, as
 * the previews do, sits outside the coloured panel.
 */
@Composable
fun CalendarLegend(
    colors: CalendarColors,
    heading: String,
    entries: List<LegendEntry>,
    modifier: Modifier = Modifier,
    hint: AnnotatedString? = null,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .padding(16.dp),
    ) {
        // The 12dp spacing goes between the heading, the hint and the entry row. When hint is
        // null, the entry row follows the heading after a single gap.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            LegendHeading(colors, heading)

            if (hint != null) {
                LegendHint(colors, hint)
            }

            // FlowRow moves entries onto a new line when the panel is too narrow, with 12dp
            // between items and 8dp between lines.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                entries.forEach { entry ->
                    LegendEntryItem(colors, entry)
                }
            }
        }
    }
}

@Composable
fun LegendHeading(colors: CalendarColors, heading: String) {
    // Small, muted, semibold text with extra letter spacing; the previews pass upper-case
    // headings.
    Text(
        text = heading,
        color = colors.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        letterSpacing = 0.5.sp,
    )
}

@Composable
fun LegendHint(colors: CalendarColors, hint: AnnotatedString) {
    // Using AnnotatedString lets callers style parts of the hint, and the colour set here applies
    // wherever the string's own spans set none.
    Text(
        text = hint,
        color = colors.text,
        fontSize = 14.sp,
        fontFamily = LocalBodyFontFamily.current,
    )
}

/**
 * The bold flag changes only the label's weight, while the swatch is drawn the same either way.
 */
@Composable
fun LegendEntryItem(
    colors: CalendarColors,
    entry: LegendEntry,
    bold: Boolean = false,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LegendSwatch(colors, entry)
        Text(
            text = entry.label,
            color = colors.text,
            fontSize = 13.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/**
 * Sample day disc for a legend entry, drawn with [DayDisc].
 * The mark colour falls back to the entry's colour, then to the accent.
 */
@Composable
fun LegendSwatch(colors: CalendarColors, entry: LegendEntry) {
    // A null entry.text becomes an empty string, so the disc shows no number. For example, the
    // Today preview entry has a null color and a set markColour, so fill is null while the mark
    // uses the accent.
    DayDisc(
        text = entry.text ?: "",
        colors = colors,
        fill = entry.color,
        markColour = entry.markColour ?: entry.color ?: colors.accent,
        modifier = Modifier.size(SwatchSize),
        secondFill = entry.secondaryColor,
        isToday = entry.isToday,
        isOccurrence = entry.isOccurrence,
        fontSize = 10.sp,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarLegend_RulePreview() {
    // Uses the light palette with a plain matching entry and a Today entry that has no fill
    // colour.
    CalendarLegend(
        colors = lightSandColors,
        heading = "LEGEND",
        entries = listOf(
            LegendEntry(label = "Matches rule", color = lightSandColors.accent, text = "1"),
            LegendEntry(
                label = "Today",
                color = null,
                text = "28",
                markColour = lightSandColors.accent,
                isToday = true,
            ),
        ),
        modifier = Modifier.padding(16.dp),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF1C1208)
@Composable
fun CalendarLegend_DarkPreview() {
    // Uses the dark palette, pairing a plain matching entry with one flagged isOccurrence.
    CalendarLegend(
        colors = darkSandColors,
        heading = "LEGEND",
        entries = listOf(
            LegendEntry(label = "Matches rule", color = darkSandColors.accent, text = "1"),
            LegendEntry(
                label = "This Occurrence",
                color = darkSandColors.accent,
                text = "28",
                isOccurrence = true,
            ),
        ),
        modifier = Modifier.padding(16.dp),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun CalendarLegend_MultipleEntriesPreview() {
    // Shows a two-colour entry through secondaryColor together with the hint line, and its four
    // entries may wrap onto a second line on narrow widths.
    CalendarLegend(
        colors = lightSandColors,
        heading = "EDIT DATES",
        entries = listOf(
            LegendEntry(label = "Matches rule", color = lightSandColors.accent, text = "1"),
            LegendEntry(label = "Bank Holiday", color = Color(0xFF3F7F3A), text = "1"),
            LegendEntry(
                label = "Matches rule & Bank Holiday",
                color = lightSandColors.accent,
                secondaryColor = Color(0xFF3F7F3A),
                text = "1",
            ),
            LegendEntry(
                label = "This Occurrence",
                color = lightSandColors.accent,
                text = "28",
                isOccurrence = true,
            ),
        ),
        modifier = Modifier.padding(16.dp),
        hint = AnnotatedString("Tap a day to add it or take it off."),
    )
}
