package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFont
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalColourTheme
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.describeRule
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RuleLoopNotice(
    loop: RuleLoop,
    onSeeWhy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val theme = LocalColourTheme.current
    val bodyFont = LocalBodyFont.current
    val stops = loop.stops
    // Modifier order matters: the top padding sits outside the tap area, clip comes before
    // background and clickable so both follow the rounded corners, and the inner padding stays
    // inside the tap target.
    Box(
        modifier
            .padding(top = 7.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colors.toast)
            .clickable(onClick = onSeeWhy)
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // FlowRow wraps a long chain onto more lines while "Why?" keeps its place at the end
            // of the outer Row. With no stops, only "Why?" shows.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                stops.forEachIndexed { index, series ->
                    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The swatch uses the series colour for the current theme, so it matches
                        // how that series is drawn elsewhere.
                        Box(
                            Modifier.size(9.dp).background(series.eventColour.colourForTheme(theme).asComposeColor(), RoundedCornerShape(2.5.dp))
                        )
                        // Every stop but the last points on to the next one.
                        Text(
                            if (index < stops.lastIndex) "${series.title} →" else series.title,
                            color = colors.text, fontSize = 13.sp, fontFamily = bodyFont,
                        )
                    }
                }
            }
            Text("Why?", color = colors.warning, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        }
    }
}

/**
 * The id is the lowercased title, so two preview titles that differ only in case get the same id.
 * One hex value serves both light and dark.
 */
private fun previewSeries(title: String, rule: String, color: Long): EventSeries {
    return EventSeries(
        id = title.lowercase(),
        title = title,
        eventColour = ColourLightDark(Colour.fromHex(color), Colour.fromHex(color)),
        startAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 31), LocalTime(9, 0)),
        endAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 31), LocalTime(10, 0)),
        startDate = LocalDate(2026, 10, 31),
        dslRule = rule,
    )
}

@Composable
private fun PreviewSheet(colors: CalendarColors, theme: ThemeColourTransformer.Theme) {
    // Providing both locals lets each preview render one palette and theme without the app's own
    // setup.
    CompositionLocalProvider(LocalCalendarColors provides colors, LocalColourTheme provides theme) {
        Box(Modifier.background(colors.bg)) {
            val loop = previewLoop()
            RuleLoopSheetContent(
                loop = loop,
                describe = { rule, from -> describeRule(rule, from) },
                onSeeWhy = {},
                onDismiss = {},
            )
        }
    }
}
