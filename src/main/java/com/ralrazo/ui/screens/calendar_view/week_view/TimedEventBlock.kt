package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data_classes.hours
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.countsDown
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.prefersReducedMotion
import com.ralrazo.ui.calendar.ResizeEdgeHandles
import com.ralrazo.ui.calendar.edgeGrab
import com.ralrazo.ui.calendar.movedFromText
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.verticalText
import com.ralrazo.ui.screens.calendar_view.peekOnHover
import com.ralrazo.ui.screens.glyph

import kotlin.ranges.ClosedRange

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Renders a single timed event block on the week view grid.
 *
 * The title is measured at its real size and, if the content area is too short to hold one line,
 * it steps down through 100 % / 80 % / 70 %. When only the full block height can hold it, the title
 * is laid over the whole block instead of the content area.
 *
 * When the event has inner events, a strip of them is pinned along the bottom of the block.
 * Tapping a pill reports that inner event through [onEventTap].
 */
@Composable
fun TimedEventBlock(
    info: EventLayout,
    blockLeft: Dp,
    blockWidth: Dp,
    blockTop: Dp,
    blockHeight: Dp,
    scrollOffsetDp: Dp,
    colors: CalendarColors,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    onEventTap: (EventInstance, Dp, Dp) -> Unit,
    /** Horizontal range, in pane coordinates, where the fill is drawn translucent. */
    seeThrough: ClosedRange<Dp>? = null,
    /** Horizontal range, in pane coordinates, that the label moves past. */
    hopAround: ClosedRange<Dp>? = null,
    /** Whether to show resize handles on the ends that don't continue past this day. */
    resizable: Boolean = false,
    /** The day this block is drawn on; the event's occurrence date when null. */
    date: LocalDate? = null,
    /** Alpha of the block's label; at 0 the label is not drawn. */
    wordsAlpha: Float = 1f,
    /** Right edge, in pane coordinates, that caps the label's width. */
    visibleRight: Dp = Dp.Infinity,
) {
    // Every label font size below is multiplied by this scale, including the sizes measured for
    // fitting.
    val typeScale = LocalWeekTypeScale.current

    // Fill, text and border colours for this event under the current theme.
    val blockColours = blockColoursOf(info.event, theme)
    val eventColor = blockColours.fill
    val textColor = blockColours.text
    val borderColor = blockColours.border

    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val ambientStyle = LocalTextStyle.current
    val name = composedEventName(info.event.title, info.event.qualifier, textColor)
    // Crossed-out events keep their title, struck through.
    val titleText = if (info.event.crossedOut) {
        buildAnnotatedString { withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { append(name) } }
    } else name
    val fullRangeString = info.timeRangeText
    val startTimeString = info.startTimeText
    // Pills are laid out in time order. The sort is redone only when the event instance changes.
    val sessions = remember(info.event) { info.event.innerEvents.sortedBy { it.time } }
    val hasSessions = sessions.isNotEmpty()
    // The strip takes 30% of the block, but never less than MinSessionStripHeight. For example, a
    // 96dp block gives a 28.8dp strip when that is above the minimum. The content area gets the
    // rest.
    val stripHeight = if (hasSessions) {
        (blockHeight * 0.3f).coerceAtLeast(MinSessionStripHeight)
    } else 0.dp
    val contentHeight = blockHeight - stripHeight

    // Pill position, width and hour width for each inner event.
    val sessionLayouts = remember(sessions, info.startHour, info.endHour, blockWidth) {
        buildSessionPillLayouts(sessions, info.startHour, info.endHour, blockWidth)
    }

    // Size of the title on one line at the base size, used to pick its side of the pills when overlaid.
    val shortBandTitleStyle = ambientStyle.merge(
        TextStyle(fontSize = 11.sp * typeScale, fontWeight = FontWeight.Bold, fontFamily = inter),
    )
    // This is measured at the base size, not at the chosen step. The choice of side for the
    // overlaid title therefore does not change with `ls`.
    val shortBandTitleSize = textMeasurer.measure(titleText, shortBandTitleStyle, maxLines = 1).size

    // Largest step at which one line of the title fits in [available]; null when none does.
    fun scaleFitting(available: Dp): Float? = listOf(1f, 0.8f, 0.7f).firstOrNull { scale ->
        val style = ambientStyle.merge(
            TextStyle(fontSize = 11.sp * typeScale * scale, fontWeight = FontWeight.Bold, fontFamily = inter),
        )
        with(density) { textMeasurer.measure(titleText, style, maxLines = 1).size.height.toDp() } <= available
    }

    val contentScale = scaleFitting(contentHeight)
    // The whole block height is tried only when no step fits the content area. So an overlaid
    // title never appears when the content area could hold one line.
    val bandScale = if (contentScale == null)
        scaleFitting(blockHeight) else null

    val hasLabel = contentScale != null || bandScale != null
    // Falls back to 1f when nothing fits. In that case `hasLabel` is false and no label is drawn,
    // so the fallback never reaches the screen.
    val ls = contentScale ?: bandScale ?: 1f
    // Without room in the content area, the title is laid over the whole block.
    val overlayTitle = contentScale == null && bandScale != null &&
        (info.labelMode == LabelMode.Full || info.labelMode == LabelMode.TitleOnly)

    // Whether the overlaid title goes to the right of the pills or stays at the label start.
    val pillsRightEdge = sessionLayouts.maxOfOrNull { it.pillLeft + it.pillWidth } ?: 0.dp
    val overlayTitleSide = shortBandTitleSide(
        blockWidth, pillsRightEdge, with(density) { shortBandTitleSize.width.toDp() }, 8.dp,
    )

    // The label's parts, rebuilt only when they change.
    val words = remember(titleText, fullRangeString, startTimeString, info.event) {
        BlockWords(
            title = titleText,
            range = fullRangeString,
            start = startTimeString,
            place = info.event.event.location?.displayText?.takeIf { it.isNotBlank() },
            glyph = info.event.event.kind.glyph,
            marks = marksOf(info.event.event),
        )
    }
    // This is an estimate from the character count of `composedName`, not a measurement of
    // `titleText`. Struck-through styling does not change it.
    val estimatedLabelWidth = estimateLabelWidth(info.event.composedName.length, 16.dp)
    val labelStart = stickyTextStart(scrollOffsetDp, blockLeft, blockWidth, estimatedLabelWidth, naturalPadding = 8.dp)
    // The range is shifted into block-local coordinates. It is dropped when it ends at or left of
    // the block's left edge, or starts at or past its right edge.
    val hopZone = hopAround
        ?.let { (it.start - blockLeft)..(it.endInclusive - blockLeft) }
        ?.takeIf { it.endInclusive > 0.dp && it.start < blockWidth }
    // The label moves past the overlaid range when it would run into it.
    val mustHop = hopZone != null && labelStart + estimatedLabelWidth > hopZone.start - 8.dp && labelStart < hopZone.endInclusive + 8.dp
    // Animated, unless reduced motion is preferred.
    val hop by animateFloatAsState(
        targetValue = if (mustHop) 1f else 0f,
        animationSpec = tween(if (prefersReducedMotion()) 0 else 140, easing = HopEasing),
    )
    // Never moves the label left of its sticky start. With no hop zone it stays at `labelStart`.
    val hoppedStart = hopZone?.let { maxOf(labelStart, it.endInclusive + 8.dp) } ?: labelStart
    // Slides between the two starts as `hop` animates from 0 to 1. For example, a start of 10dp, a
    // hopped start of 60dp and hop 0.5 give 35dp.
    val appearingStart = labelStart + (hoppedStart - labelStart) * hop
    // Keeps 8dp clear at the right edge. This can go to zero or below when the label has hopped
    // far to the right.
    val availableWidth = blockWidth - appearingStart - 8.dp
    // Corners are square on each side that continues past this day, so adjoining day blocks read
    // as one band.
    val shape = RoundedCornerShape(
        topStart = if (info.continuesBefore) 0.dp else EventCornerRadius,
        topEnd = if (info.continuesAfter) 0.dp else EventCornerRadius,
        bottomEnd = if (info.continuesAfter) 0.dp else EventCornerRadius,
        bottomStart = if (info.continuesBefore) 0.dp else EventCornerRadius,
    )

    Box(
        modifier = Modifier.Companion
            .offset(blockLeft, blockTop)
            .width(blockWidth)
            .height(blockHeight)
            .helpTopic("week.block")
            .then(Modifier.peekOnHover(instance = info.event, date = date ?: info.event.occurrenceDate))
            .clip(shape)
            .drawBehind {
                // Solid fill, with the see-through range drawn translucent.
                val cut = seeThrough
                // The see-through range is shifted into block-local pixels and clamped to the
                // block, and `to` is never below `from`, so none of the three rects gets a
                // negative width. With no range, `from` and `to` both equal the width: the first
                // rect covers the whole block and the other two are empty. For example, with
                // blockLeft 100dp, a 200dp width and a range of 150..220dp, the translucent band
                // runs from 50dp to 120dp.
                val from = cut?.let { (it.start - blockLeft).toPx().coerceIn(0f, size.width) } ?: size.width
                val to = cut?.let { (it.endInclusive - blockLeft).toPx().coerceIn(from, size.width) } ?: size.width
                drawRect(eventColor, Offset.Zero, Size(from, size.height))
                drawRect(eventColor.copy(alpha = 0.28f), Offset(from, 0f), Size(to - from, size.height))
                drawRect(eventColor, Offset(to, 0f), Size(size.width - to, size.height))
            }
            .border(width = 1.dp, color = borderColor, shape = shape)
            // Continuation edges: square corners (above) and a solid spine on each end that continues
            // past this day.
            .drawWithContent {
                // Content is drawn first, so the spines paint over the children and over the 1dp
                // border. On a continuing edge the border is hidden behind a spine of the fill
                // colour.
                drawContent()

                val spineWidth = 1.dp.toPx()
                if (info.continuesBefore) {
                    // Continues from previous day: solid spine on the left edge.
                    drawRect(color = eventColor, topLeft = Offset.Zero, size = Size(spineWidth, size.height))
                }
                if (info.continuesAfter) {
                    // Continues to next day: solid spine on the right edge.
                    drawRect(
                        color = eventColor,
                        topLeft = Offset(size.width - spineWidth, 0f),
                        size = Size(spineWidth, size.height),
                    )
                }
            },
    ) {
        // Gives the spoken continuity wording, one phrase for each combination of continuing ends.
        // It is null when the event fits within this day.
        val continuity = when {
            info.continuesBefore && info.continuesAfter -> "runs all day, continuing either side"
            info.continuesBefore -> "continued from the previous day"
            info.continuesAfter -> "continues into the next day"
            else -> null
        }
        // Reading LocalMinuteTick ties the spoken urgency to the minute tick. It is recomputed as
        // that value changes.
        val spokenUrgency = deadlineUrgencyOf(info.event.event.kind.countsDown, info.event.isCompleted, info.event.occurrenceDate, info.event.time, LocalMinuteTick.current)
        // A missing continuity phrase or moved-from text is left out. Only the present parts are
        // joined with commas.
        val spokenLabel = listOfNotNull(
            SpokenLabels.event(info.event, spokenUrgency),
            continuity,
            info.movedFromMinute?.let(::movedFromText),
        ).joinToString(", ")

        // Main label area. Stops above the inner-events strip at the bottom.
        Box(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .height(contentHeight)
                .completedReminderFade(info.event.crossedOut)
                .clickable { onEventTap(info.event, blockLeft + blockWidth / 2, blockTop) }
                .a11yRow(spokenLabel),
            contentAlignment = Alignment.Companion.CenterStart,
        ) {
            // Handles only on the ends that don't continue past this day.
            if (resizable) ResizeEdgeHandles(
                start = !info.continuesBefore, end = !info.continuesAfter, across = true,
                grab = edgeGrab(blockWidth.value),
            )

            // Nothing is drawn here when the title is overlaid on the whole block.
            if (!overlayTitle && hasLabel && wordsAlpha > 0f) Box(Modifier.fillMaxSize().alpha(wordsAlpha), contentAlignment = Alignment.CenterStart) {
                when (info.labelMode) {
                    LabelMode.Initial -> {
                        // Shows only the first character of the composed name. An empty name shows
                        // nothing.
                        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                text = info.event.composedName.take(1),
                                color = textColor,
                                fontSize = 11.sp * typeScale * ls,
                                fontWeight = FontWeight.Bold,
                                fontFamily = inter,
                                maxLines = 1,
                            )
                        }
                    }

                    // Turns to run vertically only when the block is taller than it is wide.
                    // Otherwise one horizontal line is ellipsised.
                    LabelMode.Rotated -> {
                        // The title, turned to run down the block when it is taller than wide.
                        val vertical = blockHeight > blockWidth
                        // At a slice's height the inset is what eats the glyph.
                        val inset = if (blockHeight < 20.dp) 0.dp else 3.dp
                        // Below 20dp tall the vertical inset is dropped so the glyph is not
                        // clipped.
                        Box(modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp, vertical = inset), contentAlignment = Alignment.Center) {
                            Text(
                                text = titleText,
                                modifier = if (vertical) Modifier.verticalText() else Modifier,
                                color = textColor,
                                fontSize = 11.sp * typeScale * ls,
                                fontWeight = FontWeight.Bold,
                                fontFamily = inter,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }

                    LabelMode.Full, LabelMode.TitleOnly -> PriorityLabel(
                        words,
                        blockWidth - 16.dp,
                        // Capped at the visible right edge.
                        minOf(availableWidth, visibleRight - blockLeft - appearingStart - 8.dp),
                        appearingStart,
                        contentHeight,
                        info.hasOverlap,
                        textColor,
                        inter,
                        typeScale * ls,
                    )

                    else -> {}
                }
            }
        }

        // The title laid over the whole block height when the content area can't hold it.
        if (overlayTitle) Box(Modifier.fillMaxWidth().height(blockHeight), contentAlignment = Alignment.CenterStart) {
            // On the right side the title starts 16dp past the rightmost pill, but never left of
            // the animated label start.
            Text(
                titleText,
                modifier = Modifier.padding(
                    // Right of the pills when it fits there; otherwise at the label start.
                    start = if (overlayTitleSide == ShortBandTitleSide.Right) maxOf(pillsRightEdge + 16.dp, appearingStart) else appearingStart,
                    end = 8.dp,
                ),
                color = textColor, fontSize = 11.sp * typeScale * ls, fontWeight = FontWeight.Bold, fontFamily = inter, overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Inner-events strip anchored at the bottom of the block, drawn on a 16% dark wash.
        if (hasSessions) {
            Box(
                modifier = Modifier.Companion
                    .fillMaxWidth()
                    .height(stripHeight)
                    .align(Alignment.Companion.BottomStart)
                    .background(Color.Black.copy(alpha = 0.16f)),
            ) {
                for (layout in sessionLayouts) {
                    // Pills take 78% of the strip height and are centred in it.
                    val pillHeight = stripHeight * 0.78f

                    // The pill's left edge in pane coordinates. It is used to keep its own text in
                    // view while scrolling.
                    fun pillLeftInPane(): Dp = blockLeft + layout.pillLeft

                    // The tap is reported at the pill's horizontal centre and the strip's vertical
                    // centre, in pane coordinates. For example, with blockTop 100dp, blockHeight
                    // 96dp and a 28.8dp strip, the y value is 181.6dp.
                    fun tapXInPane(): Dp = blockLeft + layout.pillLeft + layout.pillWidth / 2

                    fun tapYInPane(): Dp = blockTop + blockHeight - stripHeight / 2
                    InnerEventPill(
                        session = layout.session,
                        hourWidth = layout.hourWidth,
                        height = pillHeight,
                        inter = inter,
                        theme = theme,
                        scrollOffsetDp = scrollOffsetDp,
                        pillLeftInPane = pillLeftInPane(),
                        modifier = Modifier.Companion
                            .offset(x = layout.pillLeft)
                            .align(Alignment.Companion.CenterStart),
                        onTap = {
                            onEventTap(
                                layout.session,
                                tapXInPane(),
                                tapYInPane(),
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Marks are listed in a fixed order: repeat, alerts, then inner events. A mark whose condition is
 * false is left out.
 */
private fun marksOf(event: EventSeries): List<BlockMark> = listOfNotNull(
    BlockMark(Res.drawable.repeat, "Repeats").takeIf { event.repeatsMoreThanOnce },
    BlockMark(Res.drawable.alarm, "Alerts").takeIf { event.alerts.isNotEmpty() },
    BlockMark(Res.drawable.nested_squares, "Inner events").takeIf { event.innerEvents.isNotEmpty() },
)

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TimedEventBlock_Preview() {
    val layout = EventLayout(
        previewEventInstance(
            id = "preview-review",
            title = "Project review",
            hour = 11,
            duration = hours(2),
        ),
        0,
        11f,
        13f,
        LabelMode.Full,
        0f,
        24f,
        false,
    )
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        TimedEventBlock(
            info = layout,
            blockLeft = 0.dp,
            blockWidth = 200.dp,
            blockTop = 0.dp,
            blockHeight = 64.dp,
            scrollOffsetDp = 0.dp,
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
            theme = LocalCalendarThemeMode.current,
            onEventTap = { _, _, _ -> },
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun TimedEventBlockWithSessions_Preview() {
    val work = previewEventInstanceWithSessions()
    val layout = EventLayout(work, 0, 9f, 17f, LabelMode.Full, 0f, 24f, false)
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        TimedEventBlock(
            info = layout,
            blockLeft = 0.dp,
            blockWidth = 320.dp,
            blockTop = 0.dp,
            blockHeight = 96.dp,
            scrollOffsetDp = 0.dp,
            colors = LocalCalendarColors.current,
            inter = LocalBodyFontFamily.current,
            theme = LocalCalendarThemeMode.current,
            onEventTap = { _, _, _ -> },
        )
    }
}
