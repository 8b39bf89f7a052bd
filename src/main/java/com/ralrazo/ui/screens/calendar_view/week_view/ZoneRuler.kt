package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/** Default height of a zone ruler strip. */
internal val ZoneRulerHeight = 28.dp

// Width of the box each tick label is centred in.
private val TickLabelWidth = 40.dp

// Row height that must remain below the strip for the strip to be shown.
private val MinRowUnderStrip = 32.dp

// Zone pill geometry.
private val PillHeight = 18.dp
private val PillAbove = 10.dp
private val PillToLine = 6.dp
private val PillFromEdge = 4.dp // minimum gap to the visible left edge of the pane

/**
 * One horizontal strip showing the ticks of [strip] against the shared hour axis,
 * [width] wide and [height] tall. With [nameInStrip] the zone name is drawn
 * ending just before the first tick.
 */
@Composable
fun ZoneRuler(
    strip: ZoneStrip,
    hourWidth: Dp,
    width: Dp,
    height: Dp = ZoneRulerHeight,
    modifier: Modifier = Modifier,
    nameInStrip: Boolean = true,
) {
    val theme = LocalCalendarColors.current
    // Strips at least as tall as the default use 14sp for the zone name, and shorter ones use
    // 10sp.
    val tall = height >= ZoneRulerHeight

    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .background(theme.accentBg)
    ) {
        val first = strip.ticks.firstOrNull()?.first
        // The name is end-aligned to the left edge of the first tick's label box. With hourWidth
        // 48dp and the first tick at minute 30, that is 24dp − 20dp = 4dp.
        if (nameInStrip && strip.zone != null && first != null) {
            ZoneName(
                strip.zone,
                hourWidth * (first / 60f) - TickLabelWidth / 2,
                height,
                if (tall) 14.sp else 10.sp,
            )
        }

        for ((minute, label) in strip.ticks) {
            // This is the tick's x position on the axis. With hourWidth 40dp, minute 90 gives
            // 60dp, so the label box spans 40–80dp.
            TickLabel(hourWidth * (minute / 60f), label, height)
        }
    }
}

/** The zone name, right-aligned so that it ends at [endAt]. */
@Composable
private fun ZoneName(zone: String, endAt: Dp, height: Dp, size: TextUnit) {
    val theme = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .height(height)
            .width(endAt.coerceAtLeast(0.dp))
            .wrapContentWidth(Alignment.End, unbounded = true),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$zone →",
            color = theme.accent,
            fontSize = size,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            maxLines = 1,
        )
    }
}

/** A tick label centred on [x]. */
@Composable
private fun TickLabel(x: Dp, label: String, height: Dp) {
    val theme = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .offset(x - TickLabelWidth / 2)
            .width(TickLabelWidth)
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = theme.accent,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LocalBodyFontFamily.current,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * Space a row gives its strip — the ruler plus the hairline below it — or zero
 * when there is none or the row is too short to spare it.
 */
internal fun WeekClock.stripSpace(i: Int, rowHeight: Dp): Dp =
    if (rows[i].strip == null || rowHeight < ZoneRulerHeight + 1.dp + MinRowUnderStrip) 0.dp
    else ZoneRulerHeight + 1.dp

/**
 * The zone strip of row [i] of [clock]: a ruler across the whole axis without the
 * zone name, a pill naming the zone at the seam, and a hairline below. Draws
 * nothing when the row has no strip or no room for one.
 */
@Composable
internal fun WeekRowStrip(clock: WeekClock, i: Int, rowHeight: Dp, hourWidth: Dp, paneWidth: Dp, scrolledPx: () -> Int) {
    val strip = clock.rows[i].strip ?: return
    val height = clock.stripSpace(i, rowHeight)
    // stripSpace returns zero when the row is under 61dp (28 + 1 + 32), and in that case nothing
    // is drawn.
    if (height == 0.dp) return

    Box {
        // The ruler spans the full axis without its own name, because the pill shows it.
        ZoneRuler(
            strip,
            hourWidth,
            hourWidth * clock.axisHours,
            nameInStrip = false,
        )
        // The seam is the first tick's minute. The pill needs both a tick and a zone.
        strip.ticks.firstOrNull()?.first?.let { seam ->
            strip.zone?.let { zone ->
                ZonePill(zone, hourWidth * (seam / 60f), paneWidth, scrolledPx)
            }
        }
    }

    // Hairline below the ruler.
    Box(
        Modifier
            .width(hourWidth * clock.axisHours)
            .height(1.dp)
            .background(LocalCalendarColors.current.border)
    )
}

/**
 * The zone name on a pill above the strip, ending just before the seam at [lineX].
 * It takes no layout space, is hidden while the seam lies right of the visible
 * pane, and is clamped to the pane's left edge when the seam is scrolled past it.
 */
@Composable
private fun ZonePill(zone: String, lineX: Dp, paneWidth: Dp, scrolledPx: () -> Int) {
    val theme = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Int.MAX_VALUE))
                // Reporting a 0×0 size means the pill takes no layout space. scrolledPx() is read
                // only inside this placement block, so a scroll change re-places the pill without
                // measuring it again.
                layout(0, 0) {
                    val scrolled = scrolledPx()
                    val line = lineX.roundToPx()
                    // The pill is skipped while the seam lies past the right edge of the visible
                    // pane.
                    if (line > scrolled + paneWidth.roundToPx()) return@layout
                    // The pill ends PillToLine before the seam. For example, a seam at 90px with a
                    // 6px gap and an 80px pill starts at 4px. After 100px of scroll, the clamp
                    // below moves it to 104px.
                    val natural = line - PillToLine.roundToPx() - placeable.width
                    // The negative y places the pill PillAbove over the top of the strip.
                    placeable.place(maxOf(natural, scrolled + PillFromEdge.roundToPx()), -PillAbove.roundToPx())
                }
            }
            .height(PillHeight)
            .background(theme.bg.copy(alpha = 0.8f), CircleShape)
            .border(1.dp, theme.accent, CircleShape)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.Public,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = theme.accent,
        )
        Text(
            zone,
            maxLines = 1,
            style = LocalTextStyle.current.merge(
                TextStyle(
                    color = theme.accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = LocalBodyFontFamily.current,
                    lineHeight = 13.sp,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                )
            ),
        )
    }
}
