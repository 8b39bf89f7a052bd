package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.minutes
import com.ralrazo.CalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Minimum block height for a lone caption to add its time line under the title.
 */
private val TwoLineLabelHeight = 26.dp
/**
 * Nominal height of a lone caption, used to centre it within its block.
 */
private val LoneLabelHeight = 28.dp

// Captions that must share a block (an overlapping row) tighten their
// leading so a title and its time still read as a pair.
private const val TightLineSpacing = 1.2f

private val TitleSize = 10.sp
private val TimeSize = 9.sp

/** Draws a caption beside an event block, faded by [alpha] (nothing is
 *  drawn at zero). Titles wider than [width] wrap when a [startTime] is
 *  given; captions that must share a block tighten their leading. */
@Composable
fun SpillLabel(
    instance: EventInstance,
    x: Dp,
    blockTop: Dp,
    width: Dp,
    height: Dp,
    hasOverlap: Boolean,
    rightAlign: Boolean,
    colors: CalendarColors,
    inter: FontFamily,
    showTime: Boolean = true,
    backing: Color = Color.Transparent,
    onTap: () -> Unit = {},
    /** Text of the time line; defaults to the instance's own range. */
    timeRange: String? = formatEventTimeRange(instance),
    /** When set and the title is wider than [width], the title wraps and
     *  this start time is shown instead of the range. */
    startTime: String? = null,
    alpha: Float = 1f,
) {
    // A fully faded caption is not composed at all, so it also leaves no tap target behind the
    // block.
    if (alpha <= 0f) return
    val baseStyle = androidx.compose.material3.LocalTextStyle.current
    val typeScale = LocalWeekTypeScale.current
    val titleStyle = baseStyle.merge(
        TextStyle(fontSize = TitleSize * typeScale, fontWeight = FontWeight.Bold, fontFamily = inter)
    )
    val measurer = rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    val titleDp = with(density) {
        // Measured with the same text and style that SpillTitle draws, so the width compared
        // against the column matches what is rendered.
        measurer.measure(composedEventName(instance.title, instance.qualifier, colors.text), titleStyle).size.width.toDp()
    }

    // Alpha is applied once to the whole caption, so the title, time and halo fade together.
    androidx.compose.foundation.layout.Box(modifier = Modifier.alpha(alpha)) {
        // The wrapped form takes over only when a time is wanted, a start time was supplied and
        // the measured title is wider than the column; it then shows the start time in place of
        // the range.
        if (showTime && startTime != null && titleDp > width) {
            // The title is wider than the column: wrap it and show the
            // start time below when there is room.
            WrappedSpillLabel(
                SpillLines(instance, rightAlign, colors, inter, true, backing, startTime),
                x, blockTop, width, height, onTap,
            )
        } else {
            // Outside the wrapped form the caller's time range and showTime flag are passed
            // through unchanged.
            val lines = SpillLines(
                instance, rightAlign, colors, inter, showTime, backing, timeRange,
            )
            if (hasOverlap) {
                TightSpillLabel(lines, x, blockTop, width, height, onTap)
            } else {
                LoneSpillLabel(lines, x, blockTop, width, height, onTap)
            }
        }
    }
}

@Composable
private fun LoneSpillLabel(
    lines: SpillLines,
    x: Dp,
    blockTop: Dp,
    width: Dp,
    height: Dp,
    onTap: () -> Unit,
) {
    // Capped so a block shorter than the label starts the label at its top instead of above it.
    val labelHeight = LoneLabelHeight.coerceAtMost(height)
    // Centres the label in the block: a 40dp block gives labelHeight 28dp and y = blockTop + 6dp.
    val y = blockTop + (height - labelHeight) / 2

    Column(
        modifier = Modifier
            .offset(x, y)
            .width(width)
            .helpTopic("week.block")
            .clickable(onClick = onTap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (lines.rightAlign) Alignment.End else Alignment.Start,
    ) {
        // Unspecified keeps the style's own leading, since a lone caption has no need to tighten.
        SpillTitle(lines, TextUnit.Unspecified)
        // The time line needs a block at least 26dp tall; shorter blocks show only the title.
        if (lines.showTime && height >= TwoLineLabelHeight) {
            SpillTime(lines, TextUnit.Unspecified)
        }
    }
}

@Composable
private fun TightSpillLabel(
    lines: SpillLines,
    x: Dp,
    blockTop: Dp,
    width: Dp,
    height: Dp,
    onTap: () -> Unit,
) {
    val typeScale = LocalWeekTypeScale.current
    // Line heights stay in sp and scale with the week's type scale; they are converted to dp only
    // for the fit test.
    val titleLine = TitleSize * typeScale * TightLineSpacing
    val timeLine = TimeSize * typeScale * TightLineSpacing
    val density = androidx.compose.ui.platform.LocalDensity.current
    // At scale 1 the two tightened lines need 12 + 10.8 = 22.8dp, so a 20dp block shows the title
    // alone.
    val twoLinesFit = with(density) { (titleLine.toDp() + timeLine.toDp()) <= height }

    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .offset(x, blockTop)
            .width(width)
            .height(height)
            .helpTopic("week.block")
            // Let the two tightened lines overflow-center instead of
            // clipping to the block height.
            .wrapContentHeight(Alignment.CenterVertically, unbounded = true),
    ) {
        Column(
            modifier = Modifier.clickable(onClick = onTap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (lines.rightAlign) Alignment.End else Alignment.Start,
        ) {
            SpillTitle(lines, titleLine)
            if (lines.showTime && twoLinesFit) {
                SpillTime(lines, timeLine)
            }
        }
    }
}

/** Caption for a title wider than its column: the title takes two lines
 *  when they fit in the block plus its padding, and the time follows only
 *  when it fits below them. */
@Composable
private fun WrappedSpillLabel(
    lines: SpillLines,
    x: Dp,
    blockTop: Dp,
    width: Dp,
    height: Dp,
    onTap: () -> Unit,
) {
    val typeScale = LocalWeekTypeScale.current
    val titleLine = TitleSize * typeScale * TightLineSpacing
    val timeLine = TimeSize * typeScale * TightLineSpacing
    val density = androidx.compose.ui.platform.LocalDensity.current
    val titleDp = with(density) { titleLine.toDp() }
    val timeDp = with(density) { timeLine.toDp() }
    // The caption may spread over the block's padding above and below, so the room is the block
    // height plus twice EventPadding.
    val room = height + EventPadding * 2
    // At typeScale 1 and font scale 1 a tightened title line is 10sp × 1.2 = 12dp, so two lines
    // need 24dp of room; otherwise the title stays on one line and ellipsizes.
    val titleLines = if (titleDp * 2 <= room) 2 else 1
    // The time follows only under a two-line title, and needs 24 + 10.8 = 34.8dp of room at scale
    // 1.
    val withTime = titleLines == 2 && titleDp * 2 + timeDp <= room
    // Rebuilt so that showTime and titleLines reflect what fits here rather than what the caller
    // asked for.
    val shown = SpillLines(
        lines.instance, lines.rightAlign, lines.colors, lines.inter,
        withTime, lines.backing, lines.timeRange, titleLines,
    )

    androidx.compose.foundation.layout.Box(
        modifier = Modifier
            .offset(x, blockTop)
            .width(width)
            .height(height)
            .helpTopic("week.block")
            .wrapContentHeight(Alignment.CenterVertically, unbounded = true),
    ) {
        Column(
            modifier = Modifier.clickable(onClick = onTap),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (lines.rightAlign) Alignment.End else Alignment.Start,
        ) {
            // Uses the rebuilt lines so the title gets the line count chosen above.
            SpillTitle(shown, titleLine)
            if (withTime) {
                SpillTime(shown, timeLine)
            }
        }
    }
}

/** Measured width of a span title's text, capped at the day column. */
@Composable
fun spillTitleWidth(
    instance: EventInstance,
    width: Dp,
    inter: FontFamily,
    measurer: TextMeasurer,
): Dp {
    val title = composedEventName(instance.title, instance.qualifier, LocalCalendarColors.current.text)
    val baseStyle = androidx.compose.material3.LocalTextStyle.current
    val typeScale = LocalWeekTypeScale.current
    val titleStyle = baseStyle.merge(
        TextStyle(fontSize = TitleSize * typeScale, fontWeight = FontWeight.Bold, fontFamily = inter)
    )
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Capped at the day column, so a long title never reports more width than the column provides.
    return with(density) { measurer.measure(title, titleStyle).size.width.toDp() }
        .coerceAtMost(width)
}

/** Title line of a spill caption, haloed against the caption's backing. */
@Composable
private fun SpillTitle(lines: SpillLines, lineHeight: TextUnit) {
    // Holds the latest text layout so letterHalo can trace the laid-out glyphs.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val title = composedEventName(lines.instance.title, lines.instance.qualifier, lines.colors.text)
    val typeScale = LocalWeekTypeScale.current
    Text(
        text = title,
        modifier = Modifier.letterHalo(lines.backing, layout),
        color = lines.colors.text,
        fontSize = TitleSize * typeScale,
        fontWeight = FontWeight.Bold,
        fontFamily = lines.inter,
        textAlign = if (lines.rightAlign) TextAlign.End else TextAlign.Start,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        // Wrapped span titles may take a second line; other spills stay
        // one line tall.
        maxLines = lines.titleLines,
        onTextLayout = { layout.value = it },
    )
}

@Composable
private fun SpillTime(lines: SpillLines, lineHeight: TextUnit) {
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val typeScale = LocalWeekTypeScale.current
    Text(
        text = lines.timeRange!!,
        modifier = Modifier.letterHalo(lines.backing, layout),
        color = lines.colors.muted,
        fontSize = TimeSize * typeScale,
        fontFamily = lines.inter,
        textAlign = if (lines.rightAlign) TextAlign.End else TextAlign.Start,
        lineHeight = lineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        onTextLayout = { layout.value = it },
    )
}

/**
 * The resolved text and styling shared by a spill caption's lines, measured so the renderer can
 * draw its band geometry, title, and time-range without re-measuring per frame.
 *
 * @property instance The spilled instance (also the tap payload).
 * @property rightAlign Right-aligned vs left-aligned.
 * @property colors Resolved colour set.
 * @property inter The font family for the painter paragraphs.
 * @property showTime Whether the time-range line is visible.
 */
private class SpillLines(
    val instance: com.ralrazo.models.EventInstance,
    val rightAlign: Boolean,
    val colors: CalendarColors,
    val inter: FontFamily,
    val showTime: Boolean,
    val backing: Color,
    val timeRange: String?,
    val titleLines: Int = 1,
)

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun SpillLabel_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        SpillLabel(
            instance = previewEventInstance("preview-spill", "Team lunch", 12, duration = minutes(30)),
            x = 0.dp,
            blockTop = 20.dp,
            width = 280.dp,
            height = 20.dp,
            hasOverlap = false,
            rightAlign = false,
            colors = lightSandColors,
            inter = LocalBodyFontFamily.current,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun SpillLabel_Overlap_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        SpillLabel(
            instance = previewEventInstance("preview-spill-overlap", "Team lunch", 12, duration = minutes(60)),
            x = 0.dp,
            blockTop = 0.dp,
            width = 280.dp,
            height = 40.dp,
            hasOverlap = true,
            rightAlign = false,
            colors = lightSandColors,
            inter = LocalBodyFontFamily.current,
        )
    }
}
