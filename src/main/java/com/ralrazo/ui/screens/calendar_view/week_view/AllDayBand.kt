package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.a11y.a11yDecorative
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.screens.calendar_view.resolveEventColor
import org.jetbrains.compose.ui.tooling.preview.Preview

private val TitleEdge = 8.dp
private val StripSlant = 10.dp
private val StripLine = 2.dp

/**
 * The all-day strip: one tappable slab per instance, with slanted seams between
 * neighbours, squaring off at the first and last so the row's edges stay flush.
 * The strip spans the pane, but never more than the hour axis.
 */
@Composable
fun AllDayStrip(
    instances: List<EventInstance>,
    paneWidth: Dp,
    scrollState: ScrollState,
    density: Density,
    colors: CalendarColors,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onTap: (EventInstance, xPx: Dp) -> Unit,
) {
    // With no instances there would be no slabs, and section below would divide by zero.
    if (instances.isEmpty()) return
    val typeScale = LocalWeekTypeScale.current
    val hourWidth = LocalHourWidth.current
    val axisHours = LocalWeekAxisHours.current
    // Fill the pane, but never past the width of the hour axis.
    val stripWidth = minOf(paneWidth, hourWidth * axisHours)
    // Each instance gets an equal share, e.g. 300dp across 3 instances gives 100dp sections.
    val section = stripWidth / instances.size
    Box(
        Modifier
            .offset { IntOffset(scrollState.value, 0) }
            .width(stripWidth)
            .height(AllDayEventBandHeight)
            .helpTopic("week.all-day"),
    ) {
        // Each slab is clipped to a slanted shape and overlaps its neighbours by half
        // a slant so the seams meet. The first and last slabs square off their outer
        // edge so the row's ends stay flush.
        instances.forEachIndexed { idx, instance ->
            val first = idx == 0
            val last = idx == instances.lastIndex
            // Inner edges extend half a slant past the section join. With 100dp sections and a
            // 10dp slant, slab 1 of 3 spans 95dp to 205dp.
            val x0 = section * idx - if (first) 0.dp else StripSlant / 2
            val x1 = section * (idx + 1) + if (last) 0.dp else StripSlant / 2
            val shape = GenericShape { size, _ ->
                val c = with(density) { StripSlant.toPx() }
                // The left edge runs from c at the top to 0 at the bottom, and the right edge from
                // the full width down to width minus c. This puts each seam at join+c/2 on top and
                // join−c/2 below, so neighbouring slabs meet exactly.
                moveTo(if (first) 0f else c, 0f)
                lineTo(size.width, 0f)
                lineTo(if (last) size.width else size.width - c, size.height)
                lineTo(0f, size.height)
                close()
            }
            Box(
                Modifier
                    .offset(x = x0)
                    .width(x1 - x0)
                    .height(AllDayEventBandHeight)
                    .clip(shape)
                    .background(resolveEventColor(instance.event, theme))
                    .clickable {
                        // The reported x is the centre of the unslanted section in pane
                        // coordinates, including scroll. For example, scroll 0, 100dp sections and
                        // idx 1 give 150dp.
                        val scrolled = with(density) { scrollState.value.toDp() }
                        onTap(instance, scrolled + section * idx + section / 2)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    composedEventName(instance.title, instance.qualifier, Color.White),
                    modifier = Modifier.layout { measurable, constraints ->
                        // Symmetric padding keeps the column visually centred even with
                        // the slant reaching into one side.
                        val more = (TitleEdge + StripSlant).roundToPx()
                        val p = measurable.measure(
                            constraints.copy(
                                minWidth = 0,
                                maxWidth = (constraints.maxWidth - 2 * more).coerceAtLeast(0),
                            ),
                        )
                        // The text is laid out at its measured size, so the parent's Center
                        // alignment centres it within the slab.
                        layout(p.width, p.height) { p.place(0, 0) }
                    },
                    color = Color.White,
                    fontSize = 12.sp * typeScale,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                    // Centre the glyphs vertically within the line box.
                    style = TextStyle(
                        lineHeight = 12.sp * typeScale,
                        lineHeightStyle = LineHeightStyle(
                            LineHeightStyle.Alignment.Center,
                            LineHeightStyle.Trim.Both,
                        ),
                    ),
                )
            }
        }
        // Slab separators: one 2dp bg-coloured line along each section join, slanted
        // like the cuts.
        Canvas(Modifier.width(stripWidth).height(AllDayEventBandHeight).a11yDecorative()) {
            val c = StripSlant.toPx()
            // Starting at 1 draws lines only at the n−1 inner joins, never at the flush outer
            // ends.
            for (idx in 1 until instances.size) {
                // The line runs from x+c/2 at the top to x−c/2 at the bottom, matching the slab
                // seams.
                val x = (section * idx).toPx()
                drawLine(
                    colors.bg,
                    Offset(x + c / 2, 0f),
                    Offset(x - c / 2, size.height),
                    strokeWidth = StripLine.toPx(),
                )
            }
        }
    }
}

/** Preview of the all-day strip. */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun AllDayStrip_Preview() = CompositionLocalProvider(localCalendarColors provides lightSandColors) {
    ComposableSingletonsAllDayBand.allDayStripPreview()
}
