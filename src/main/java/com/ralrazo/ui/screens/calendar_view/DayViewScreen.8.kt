package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName

// Inner block drawn for one event in the day view. It works out the block's vertical span from
// the event's drawn minutes, picks a darkened tint, then lays out the title and time either
// stacked or side by side depending on the block's height.
@Composable
private fun DayInnerEventBlock(
    instance: EventInstance,
    colLeft: Dp,
    colWidth: Dp,
    dayYOffset: Dp,
    timeline: ClockTimeline,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onClick: (EventInstance) -> Unit,
) {
    val startMin = instance.time.hour * 60 + instance.time.minute
    // Start minute outside 0..1439 (a full day is 1440 minutes) means the block cannot sit in this
    // day, so nothing is drawn.
    if (startMin < 0 || startMin >= 1440) return
    // Span follows the clock timeline so a block covers its full event.
    val (y0, y1) = drawnSpan(instance, timeline)
    // Minutes map to hour heights, so y0 = 90 places the top one and a half hour heights below
    // dayYOffset.
    val topDp = dayYOffset + DAY_HOUR_HEIGHT * y0 / 60f
    // The 3dp trimmed off leaves a gap between back-to-back blocks; the 22dp floor holds even for
    // zero or negative spans.
    val heightDp = (DAY_HOUR_HEIGHT * (y1 - y0) / 60f - 3.dp).coerceAtLeast(22.dp)

    LocalCalendarColors.current
    val source = instance.event.eventColour.colourForTheme(theme).asComposeColor()
    // Darken ~35% for the block background.
    val bg = source.copy(red = source.red * 0.65f, green = source.green * 0.65f, blue = source.blue * 0.65f)

    // Left inset from the column edge; the width also drops 10dp on the right, so the block spans
    // colWidth - 26dp.
    val insetDp = 16.dp

    // Order matters: clip comes before background and clickable so both the fill and the touch
    // feedback keep the rounded corners.
    Box(
        modifier = Modifier
            .offset(x = colLeft + insetDp, y = topDp)
            .width(colWidth - insetDp - 10.dp)
            .height(heightDp)
            .helpTopic("day.inner")
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .clickable { onClick(instance) },
        contentAlignment = Alignment.TopStart,
    ) {
        // Leading colour stripe
        Box(modifier = Modifier.fillMaxHeight().width(3.dp).background(source))
        // Text colour is chosen against the darkened bg, not the source colour, since bg is what
        // sits behind the title.
        val onBg = if (bg.toColour().isLight()) Color.Black else Color.White
        // Event title combined with its qualifier.
        val title = composedEventName(instance.title, instance.qualifier, onBg)
        val timeText = formatEventTimeRange(instance)

        // Stacked puts the time under the title; otherwise both share one row.
        if (labelFor(heightDp) == BlockLabel.Stacked) {
            Column(
                modifier = Modifier.fillMaxSize().padding(start = 10.dp, top = 4.dp, end = 7.dp, bottom = 3.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    InnerEventDot()
                    Text(
                        title, color = onBg, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        fontFamily = inter, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                }
                Text(
                    timeText,
                    modifier = Modifier.padding(start = 9.dp),
                    color = Color.White.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = inter, maxLines = 1,
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxSize().padding(start = 10.dp, end = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                InnerEventDot()
                // Blocks shorter than InlineLabelMinHeight use smaller text.
                val compact = heightDp < InlineLabelMinHeight
                // weight(1f) gives the title only the width left after the time label, so a long
                // title ellipsizes while the time stays whole.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = onBg,
                    fontSize = if (compact) 8.5.sp else 10.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    timeText,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = if (compact) 7.5.sp else 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                    maxLines = 1,
                )
            }
        }
    }
}
