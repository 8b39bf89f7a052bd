package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarColors
import com.ralrazo.data_classes.minutes
import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.groundEdgeFor
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.completedReminderDecoration
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.screens.calendar_view.resolveEventColor

import org.jetbrains.compose.ui.tooling.preview.Preview

/*
 * Reminder markers in the week grid: a thin vertical tick at the
 * reminder's time-slot x, and the reminder's title floated beside it.
 */

// Marker dimensions.
private val TickWidth = 3.dp
private val TickEdge = 1.dp
/**
 * A radius of half the width makes both ends fully round.
 */
private val TickShape = RoundedCornerShape(TickWidth / 2)

/**
 * Gap between the tick and the title, and the title's own end margin —
 * the two spacings [reminderTitleReach] sums into the title's reach.
 */
private val MarkerGap = 6.dp
/**
 * widthIn caps the text at MarkerLabelWidth minus this padding, and reminderTitleReach adds it
 * back. The widest reach is therefore 3 + 6 + 128 + 4 = 141dp from the tick's x.
 */
private val LabelEndPadding = 4.dp

// Minimum tappable height of the tick column.
private val MinMarkerTapHeight = 24.dp

// The title's maximum width, including its end padding.
private val MarkerLabelWidth = 132.dp

/**
 * The thin vertical tick at the reminder's time-slot x, filling the
 * reminder's row height. Tapping the tick column reports the instance and
 * its position to [onEventTap].
 */
@Composable
fun ReminderWeekTick(
    instance: EventInstance,
    x: Dp,
    top: Dp,
    height: Dp,
    theme: ThemeColourTransformer.Theme,
    onEventTap: (EventInstance, Dp, Dp) -> Unit,
) {
    // The tap area spans the tick and the gap after it, at least
    // MinMarkerTapHeight tall.
    Box(
        modifier = Modifier
            .offset(x, top)
            .width(TickWidth + MarkerGap)
            .heightIn(min = MinMarkerTapHeight)
            .height(height)
            .helpTopic("week.reminder")
            .clickable { onEventTap(instance, x, top) }
            // Completed reminders are faded.
            .completedReminderFade(instance.isCompleted),
    ) {
        // The tick fills the Box, whose height is at least MinMarkerTapHeight. On a shorter row
        // the tick is drawn that tall as well.
        ReminderLine(resolveEventColor(instance.event, theme), theme, Modifier.fillMaxHeight())
    }
}

/**
 * A tick TickWidth wide, filled with fill, with an optional outset edge.
 */
@Composable
fun ReminderLine(
    fill: Color,
    theme: ThemeColourTransformer.Theme,
    modifier: Modifier = Modifier,
) {
    // The fill's matching edge for this theme, if there is one, drawn
    // behind the tick.
    val edge = remember(fill, theme) {
        // A null edge means this fill and theme pair has no edge, and then no drawBehind is added.
        // The result is cached until fill or theme changes.
        groundEdgeFor(fill.toColour(), theme)?.asComposeColor()
    }
    // Order matters here. drawBehind must stay ahead of clip, or the outset edge would be clipped
    // away. clip must stay ahead of background so the fill gets the rounded ends.
    Box(
        modifier = modifier
            .width(TickWidth)
            .then(
                if (edge == null) Modifier
                else Modifier.drawBehind { drawEdge(edge) }
            )
            .clip(TickShape)
            .background(fill),
    )
}

/** The matching edge, outset by [TickEdge] on every side. */
private fun DrawScope.drawEdge(edge: Color) {
    // The edge is drawn 1dp outside the tick's bounds. This works only because drawBehind comes
    // before clip in ReminderLine, so the clip never cuts it.
    val edgePx = TickEdge.toPx()
    // The corner radius is half the width plus the outset, keeping the edge's ends concentric with
    // TickShape. For example, a 3dp tick gets a 5dp-wide edge with a 2.5dp radius, which is the
    // tick's 1.5dp plus 1dp.
    drawRoundRect(
        color = edge,
        topLeft = Offset(-edgePx, -edgePx),
        size = Size(size.width + 2 * edgePx, size.height + 2 * edgePx),
        cornerRadius = CornerRadius(size.width / 2 + edgePx),
    )
}

/**
 * The reminder's title, right of the tick and vertically centred on the
 * reminder's row, on one line truncated with an ellipsis. Tapping it
 * reports the instance and its position to [onEventTap].
 */
@Composable
fun ReminderWeekTitle(
    instance: EventInstance,
    x: Dp,
    top: Dp,
    height: Dp,
    colors: CalendarColors,
    inter: FontFamily,
    onEventTap: (EventInstance, Dp, Dp) -> Unit,
    backing: Color = Color.Transparent,
) {
    // Latest text layout, read by the halo.
    val titleLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // The title starts where the tick's tap box ends, at x + TickWidth + MarkerGap. Keep this in
    // step with reminderTitleReach. Taps on the title report the tick's x and top, not the title's
    // own offset.
    Text(
        text = composedEventName(instance.title, instance.qualifier, colors.text),
        modifier = Modifier
            .offset(x + TickWidth + MarkerGap, top)
            .height(height)
            // Centre the line on the row, letting it overflow a short row.
            .wrapContentHeight(Alignment.CenterVertically, unbounded = true)
            .widthIn(
                max = MarkerLabelWidth - LabelEndPadding,
            )
            // Halo in the backing colour around the glyphs.
            .letterHalo(backing, titleLayout)
            .helpTopic("week.reminder")
            .clickable { onEventTap(instance, x, top) }
            // Completed reminders are faded.
            .completedReminderFade(instance.isCompleted),
        color = colors.text,
        style = LocalTextStyle.current.merge(reminderTitleStyle(inter)),
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        textDecoration = completedReminderDecoration(instance.isCompleted),
        onTextLayout = { titleLayout.value = it },
    )
}

/** Text style of the floating reminder title. */
fun reminderTitleStyle(inter: FontFamily) = TextStyle(
    fontSize = 11.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = inter,
)

/**
 * The title's reach from the tick's x: the tick and the gap, the title
 * width capped at its maximum, then the end margin.
 */
fun reminderTitleReach(
    titleWidth: Dp,
): Dp = TickWidth + MarkerGap + titleWidth.coerceAtMost(
    MarkerLabelWidth - LabelEndPadding,
) + LabelEndPadding

@Composable
private fun PreviewMarker(instance: EventInstance) {
    // Tick and title are offset from the same parent origin.
    Box {
        // The tick and the title each apply their own offset, so both are given the same x and
        // top.
        ReminderWeekTick(
            instance = instance,
            x = 0.dp,
            top = 0.dp,
            height = 40.dp,
            theme = ThemeColourTransformer.Theme.LIGHT,
            onEventTap = { _, _, _ -> },
        )
        ReminderWeekTitle(
            instance = instance,
            x = 0.dp,
            top = 0.dp,
            height = 40.dp,
            colors = lightSandColors,
            inter = FontFamily.Default,
            onEventTap = { _, _, _ -> },
        )
    }
}

@Preview
@Composable
private fun ReminderWeekMarker_Preview() {
    // A zero duration previews a reminder as a point in time.
    PreviewMarker(
        previewEventInstance(
            id = "preview-reminder",
            title = "Order medication",
            hour = 9,
            duration = minutes(0),
        ),
    )
}

@Preview
@Composable
private fun ReminderWeekMarker_Completed_Preview() {
    // A completed instance shows the fade and the completion text decoration.
    PreviewMarker(
        previewEventInstance(
            id = "preview-reminder-done",
            title = "Order medication",
            hour = 9,
            duration = minutes(0),
        ).copy(isCompleted = true),
    )
}
