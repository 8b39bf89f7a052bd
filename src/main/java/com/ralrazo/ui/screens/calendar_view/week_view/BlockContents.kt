package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.map_pin
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * What a block shows: the number of title lines, how the time is shown, and which of
 * the icon, place and marks fit.
 */
data class BlockContents(
    val lines: Int,
    val time: TimeShown,
    val icon: Boolean,
    val place: Boolean,
    val marks: Boolean,
) {
    /** Marks are shown with the time when there is no place line. */
    val marksWithTime: Boolean get() = marks && !place
}

// How far past the room a piece needs it takes to fade fully in.
private const val ItemFade = 16f

private val IconSize = 13.dp

private val MarkGap = 6.dp

internal val StackPadding = 8.dp

/**
 * Decides which of the block's words fit in `width` over `lines` lines: the time
 * (the full range, the start, or none), the icon, the place and the marks.
 */
fun blockContents(m: BlockMeasures, width: Float, lines: Int): BlockContents {
    // A single line takes a different layout, so it is decided in oneLine and never shows the
    // place or the marks.
    if (lines <= 1) return oneLine(m, width)
    val time = when {
        m.range <= width -> TimeShown.Range
        m.start <= width -> TimeShown.Start
        else -> TimeShown.None
    }
    // Each piece hangs on the one before it: the icon needs the full range, and the place and the
    // marks need the icon.
    val icon = time == TimeShown.Range && m.title + m.gap + m.icon <= width
    val place = icon && lines >= 3 && m.place != null
    // The marks ride on the place line when it shows, else on the time line.
    val marks = icon && m.marks != null && if (place) {
        m.pin + m.place!! + m.gap + m.marks!! <= width
    } else {
        m.range + m.gap + m.marks!! <= width
    }
    return BlockContents(lines, time, icon, place, marks)
}

// On one line the time and the icon follow the title, so they share the room left after it.
private fun oneLine(m: BlockMeasures, width: Float): BlockContents {
    // The time and the icon share what is left after the title and one gap. For example, width
    // 200, title 120 and gap 6 leave 74.
    val room = width - m.title - m.gap
    val time = when {
        m.range <= room -> TimeShown.Range
        m.start <= room -> TimeShown.Start
        else -> TimeShown.None
    }
    val used = if (time == TimeShown.None) 0f else timeOf(m, time)
    // Continuing the example, a range of 70 fits in 74, but 74 − 70 − 6 = −2 leaves no room for a
    // 13-wide icon.
    val icon = time == TimeShown.Range && room - used - m.gap >= m.icon
    return BlockContents(1, time, icon, false, false)
}

/**
 * How far into its reveal a piece sits, from 0 (not yet there) to 1 (drawn): it
 * fades in over `ItemFade` past the room it needs.
 */
fun fadeFor(room: Float, need: Float): Float =
    ((room - need) / ItemFade).coerceIn(0f, 1f)

/**
 * A priority block's words: the title, and as much of the time, icon, place and
 * marks as fits in `full` over the lines that fit in `height`.
 *
 * What is shown is decided in [blockContents]; each piece then fades in with the
 * room it has in `room`.
 */
@Composable
fun PriorityLabel(
    words: BlockWords,
    full: Dp,
    room: Dp,
    labelStart: Dp,
    height: Dp,
    oneLineOnly: Boolean,
    ink: Color,
    inter: FontFamily,
    scale: Float,
) {
    // Measured in the styles they are drawn in, so the widths match the text.
    val measure = rememberWordMeasure(inter, scale)
    val lines = if (oneLineOnly) 1 else measure.linesThatFit(height, words.place != null)
    // The title is measured in the style it is drawn in, and that style changes with the line
    // count.
    val titleStyle = if (lines == 1) measure.oneLineTitle else measure.title
    // For example, three marks measure 3 × 13 + 2 × 6 = 51. No marks give null, so they are never
    // shown.
    val m = BlockMeasures(
        title = measure.width(words.title, titleStyle),
        start = measure.width(AnnotatedString(words.start), measure.time),
        range = measure.width(AnnotatedString(words.range), measure.time),
        icon = IconSize.value,
        place = words.place?.let { measure.width(AnnotatedString(it), measure.time) },
        // The marks' row: the icons with a gap between each.
        marks = if (words.marks.isEmpty()) null
        else words.marks.size * IconSize.value + (words.marks.size - 1) * MarkGap.value,
    )
    // `full` decides what is shown, while `room` only sets how far each shown piece has faded in.
    val shown = blockContents(m, full.value, lines)
    val roomLeft = room

    // The words start at `labelStart` and keep clear of the block's end.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = labelStart, end = 8.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (lines == 1) {
            OneLineWords(words, shown, m, roomLeft.value, ink, inter, titleStyle, measure.time)
        } else {
            StackedWords(words, shown, m, roomLeft.value, ink, inter, titleStyle, measure.time)
        }
    }
}

/**
 * The one-line shelf: title, muted time, icon, the whole row spaced by the gap.
 */
@Composable
private fun OneLineWords(
    words: BlockWords,
    shown: BlockContents,
    m: BlockMeasures,
    room: Float,
    ink: Color,
    inter: FontFamily,
    titleStyle: TextStyle,
    timeStyle: TextStyle,
) {
    val time = timeText(words, shown.time)
    // This need matches the one oneLine tested, so the time starts fading in as soon as it fits.
    // With no time the fade stays 0 and nothing is drawn.
    val timeFade = if (time != null) fadeFor(room, m.title + m.gap + timeOf(m, shown.time)) else 0f
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(m.gap.dp),
    ) {
        // With `fill = false` the title only shrinks and ellipsizes when the row runs short, so
        // the time and the icon keep their widths.
        Text(
            text = words.title,
            modifier = Modifier.weight(1f, fill = false),
            color = ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = titleStyle,
        )
        // Fades in as the room past the title grows.
        if (time != null && timeFade > 0f) {
            Text(
                text = time,
                color = ink.copy(alpha = 0.75f * timeFade),
                softWrap = false,
                maxLines = 1,
                style = timeStyle,
            )
        }
        // When the time is Start or None, `shown.icon` is false, so this fade only matters on a
        // full range.
        val iconFade = fadeFor(room, m.title + m.gap + timeOf(m, shown.time) + m.gap + m.icon)
        if (shown.icon) BlockIcon(words.glyph, ink, iconFade)
    }
}

/**
 * The stacked shelf: title on the top line, time (and marks when they fit on it)
 * below, then the place. Each piece follows its width's room.
 */
@Composable
private fun StackedWords(
    words: BlockWords,
    shown: BlockContents,
    m: BlockMeasures,
    room: Float,
    ink: Color,
    inter: FontFamily,
    titleStyle: TextStyle,
    timeStyle: TextStyle,
) {
    val timeColor = ink.copy(alpha = 0.8f)
    Column(
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The icon shares the title's line, at the far end of the room.
        Box(contentAlignment = Alignment.TopStart) {
            Text(
                text = words.title,
                // Keeps clear of the icon at the line's end.
                modifier = Modifier.padding(end = if (shown.icon) (m.icon + m.gap).dp else 0.dp),
                color = ink,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle,
            )
            if (shown.icon) {
                // Spanning the whole room pushes the icon to its far end. The width is clamped at
                // 0 because a width cannot be negative when the room runs out.
                Box(
                    modifier = Modifier
                        .width(room.dp.coerceAtLeast(0.dp))
                        .align(Alignment.CenterStart),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    BlockIcon(words.glyph, ink, fadeFor(room, m.title + m.gap + m.icon))
                }
            }
        }
        val time = timeText(words, shown.time)
        if (time != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    text = time,
                    color = timeColor,
                    softWrap = false,
                    maxLines = 1,
                    style = timeStyle,
                )
                if (shown.marksWithTime) {
                    Marks(
                        words.marks,
                        ink,
                        fadeFor(room, m.range + m.gap + (m.marks ?: 0f)),
                        Modifier.padding(start = m.gap.dp),
                    )
                }
            }
        }
        // The place line, with the marks at its end when they fit there.
        if (shown.place) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    painter = painterResource(Res.drawable.map_pin),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = timeColor,
                )
                Text(
                    text = words.place!!,
                    modifier = Modifier.weight(1f, fill = false),
                    color = timeColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = timeStyle,
                )
                if (shown.marks) {
                    Marks(
                        words.marks,
                        ink,
                        fadeFor(room, m.pin + m.place!! + m.gap + (m.marks ?: 0f)),
                    )
                }
            }
        }
    }
}

/**
 * A priority icon, faded in by `alpha` and tinted in the words' ink.
 */
@Composable
private fun BlockIcon(glyph: DrawableResource, ink: Color, alpha: Float) {
    // Returning before anything is emitted means a piece that has not started to fade in adds no
    // gap to a spaced row.
    if (alpha <= 0f) return
    val painter = painterResource(glyph)
    Icon(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .size(IconSize)
            .alpha(alpha),
        tint = ink.copy(alpha = 0.9f),
    )
}

/**
 * The block's marks in a row, faded in by `alpha` and tinted in the words' ink,
 * each described by its own label.
 */
@Composable
private fun Marks(
    marks: List<BlockMark>,
    ink: Color,
    alpha: Float,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is emitted means no empty row is laid out.
    if (alpha <= 0f) return
    Row(
        modifier = modifier.alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(MarkGap),
        verticalAlignment = Alignment.Top,
    ) {
        marks.forEach { mark ->
            Icon(
                painter = painterResource(mark.icon),
                contentDescription = mark.description,
                modifier = Modifier.size(IconSize),
                tint = ink.copy(alpha = 0.9f),
            )
        }
    }
}

/**
 * This must pick the same choice as timeOf, so the drawn text matches the width that was tested.
 */
private fun timeText(words: BlockWords, shown: TimeShown): String? = when (shown) {
    TimeShown.Range -> words.range
    TimeShown.Start -> words.start
    TimeShown.None -> null
}

/**
 * None counts as 0 wide, so the sums of needs still add up without a time.
 */
private fun timeOf(m: BlockMeasures, shown: TimeShown): Float = when (shown) {
    TimeShown.Range -> m.range
    TimeShown.Start -> m.start
    TimeShown.None -> 0f
}

/** Measures the block's words in their styles, scaled by `scale`, at the current density. */
@Composable
private fun rememberWordMeasure(inter: FontFamily, scale: Float): WordMeasure {
    val ambient = LocalTextStyle.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each style is merged over the ambient text style, so only the size, weight and family are
    // overridden. The sizes grow with `scale`.
    return WordMeasure(
        measurer,
        density,
        ambient.merge(
            TextStyle(fontSize = 12.sp * scale, fontWeight = FontWeight.Bold, fontFamily = inter),
        ),
        ambient.merge(
            TextStyle(fontSize = 10.sp * scale, fontWeight = FontWeight.Bold, fontFamily = inter),
        ),
        ambient.merge(
            TextStyle(fontSize = 10.sp * scale, fontWeight = FontWeight.Normal, fontFamily = inter),
        ),
    )
}

/**
 * A sample block's words on the light sand colours.
 */
@Preview(widthDp = 260, heightDp = 64, showBackground = true, backgroundColor = 0xFFFBF153)
@Composable
private fun PriorityLabel_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        PriorityLabel(
            words = BlockWords(
                title = AnnotatedString("Team sync"),
                start = "11:00",
                range = "11:00–12:00",
                glyph = Res.drawable.map_pin,
                place = null,
                marks = emptyList(),
            ),
            full = 240.dp,
            room = 220.dp,
            labelStart = 12.dp,
            height = 64.dp,
            oneLineOnly = false,
            ink = Color.Black,
            inter = FontFamily.Default,
            scale = 1f,
        )
    }
}
