/*
 * Draws one event as a capsule-shaped pill in the week view's hour grid, with its width
 * proportional to the event's duration. InnerEventPill sizes the pill and colours it from the
 * event's theme colour. It measures the title, the start time and the full time range, then lets
 * resolveEventLabelDisplay choose how much text fits. The result picks one of three private row
 * layouts. The label start comes from stickyTextStart, which uses the scroll offset and the pill's
 * left edge in the pane. That start feeds both the available-width sum and the row's start
 * padding, so the two stay in step.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.lightSandColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.hours
import com.ralrazo.data_classes.minutes
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Scales the hour width by the duration in minutes, treating anything under 15 minutes (including
 * zero or negative) as 15, then never returns less than MinPillWidth. With hourWidth 66dp, a
 * 30-minute event gives 33dp and a 90-minute event 99dp; a 5-minute event is sized as 15 minutes,
 * 16.5dp, before the MinPillWidth floor.
 */
fun pillWidthForDuration(duration: Duration, hourWidth: Dp): Dp {
    val minutes = duration.toTotalMinutes().coerceAtLeast(15)
    val widthFraction = minutes.toFloat() / 60f
    return (hourWidth * widthFraction).coerceAtLeast(MinPillWidth)
}

/**
 * Event pill inside the hour grid.
 */
@Composable
fun InnerEventPill(
    session: EventInstance,
    hourWidth: Dp,
    height: Dp,
    inter: FontFamily,
    theme: ThemeColourTransformer.Theme,
    scrollOffsetDp: Dp,
    pillLeftInPane: Dp,
    modifier: Modifier = Modifier,
    onTap: () -> Unit,
) {
    val width = pillWidthForDuration(session.duration, hourWidth)
    val pillColor = session.event.eventColour
        .colourForTheme(theme)
        .asComposeColor()

    // Picks black text on light pill colours and white on all others, so the label contrasts with
    // the background.
    val textColor = if (pillColor.toColour().isLight()) Color.Black else Color.White

    val composedName = composedEventName(session.title, session.qualifier, textColor)
    val startTimeText = formatStartTime(session)
    val fullRangeText = formatEventTimeRange(session)
    val bodyStyle = LocalTextStyle.current
    // These measuring styles copy the font size, weight and family of the Text calls in the pill
    // layouts below; if either side changes alone, the fit decision stops matching what is drawn.
    val titleStyle = bodyStyle.merge(
        TextStyle(
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = inter,
        ),
    )
    val startStyle = bodyStyle.merge(TextStyle(fontSize = 7.sp, fontFamily = inter))
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // hPad matches the 6.dp end padding and innerGap matches the 4.dp row spacing used by the
    // two-part layouts.
    val hPad = 6.dp
    val innerGap = 4.dp

    // Shift the label so it stays visible while the pill is partly scrolled out of view.
    val estimatedTitleWidth = estimateLabelWidth(session.composedName.length, 12.dp)
    val stickyStart = stickyTextStart(
        scrollOffsetDp = scrollOffsetDp,
        itemLeft = pillLeftInPane,
        itemWidth = width,
        labelWidth = estimatedTitleWidth,
        naturalPadding = hPad,
    )

    val titleWidthPx = textMeasurer.measure(composedName, titleStyle).size.width
    val startWidthPx = textMeasurer.measure(startTimeText, startStyle).size.width
    val fullRangeWidthPx = textMeasurer.measure(fullRangeText, startStyle).size.width
    // Space left for text is the pill width minus the sticky start and the end padding. For
    // example, a 99dp pill with a 6dp start leaves 87dp, converted to whole pixels for the current
    // density.
    val pillInnerWidthPx = with(density) {
        (width - stickyStart - hPad).roundToPx()
    }
    val innerGapPx = with(density) { innerGap.roundToPx() }

    // Chooses a label layout by comparing the measured pixel widths, plus the gap, against the
    // space available.
    val labelDisplay = resolveEventLabelDisplay(
        titleWidthPx = titleWidthPx,
        startTimeWidthPx = startWidthPx,
        fullRangeWidthPx = fullRangeWidthPx,
        availableWidthPx = pillInnerWidthPx,
        gapPx = innerGapPx,
    )
    // A percent-based radius of 50 makes the short sides fully round, giving a capsule.
    val pillShape = RoundedCornerShape(50)
    // Clipping comes before the background and the click handler, so both the fill and the touch
    // feedback stay inside the rounded shape.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .helpTopic("week.inner-pill")
            .clip(pillShape)
            .background(pillColor)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.TopStart,
    ) {
        when (labelDisplay) {
            EventLabelDisplay.TitleAndFullRange -> PillTitleAndFullRange(
                title = composedName,
                fullRange = fullRangeText,
                color = textColor,
                inter = inter,
                contentStart = stickyStart,
            )
            EventLabelDisplay.TitleAndStart -> PillTitleAndStart(
                title = composedName,
                startTime = startTimeText,
                color = textColor,
                inter = inter,
                contentStart = stickyStart,
            )
            else -> PillTitleOnly(
                title = composedName,
                color = textColor,
                inter = inter,
            )
        }
    }
}

/**
 * Shows the title and the full time range on one row. The title takes the leftover width via
 * weight and ellipsizes. The unwrapped range keeps its natural width, so the title is the part
 * that shrinks.
 */
@Composable
private fun PillTitleAndFullRange(
    title: AnnotatedString,
    fullRange: String,
    color: Color,
    inter: FontFamily,
    contentStart: Dp,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = contentStart,
                end = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 8.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontFamily = inter,
        )
        Text(
            text = fullRange,
            color = color.copy(alpha = 0.75f),
            fontSize = 7.sp,
            lineHeight = 7.sp,
            maxLines = 1,
            softWrap = false,
            fontFamily = inter,
        )
    }
}

/**
 * Same row as the full-range layout but with only the start time, used when the range does not fit
 * next to the title.
 */
@Composable
private fun PillTitleAndStart(
    title: AnnotatedString,
    startTime: String,
    color: Color,
    inter: FontFamily,
    contentStart: Dp,
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = contentStart,
                end = 6.dp,
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = color,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 8.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontFamily = inter,
        )
        Text(
            text = startTime,
            color = color.copy(alpha = 0.75f),
            fontSize = 7.sp,
            lineHeight = 7.sp,
            maxLines = 1,
            softWrap = false,
            fontFamily = inter,
        )
    }
}

/**
 * Centres the bold title with small side padding and ellipsizes it if the pill is too narrow.
 */
@Composable
private fun PillTitleOnly(
    title: AnnotatedString,
    color: Color,
    inter: FontFamily,
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 3.dp),
            color = color,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 8.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontFamily = inter,
        )
    }
}

/**
 * Builds a sample event of the given duration and renders it with the light sand colours and no
 * scrolling. With hourWidth 66dp, the previews below range from 33dp at 30 minutes to 198dp at 3
 * hours, subject to MinPillWidth.
 */
@Composable
private fun InnerEventPillPreview(duration: Duration) {
    val session = previewEventInstance(
        "preview-sync", "Team Sync", 11,
        duration = duration,
        tag = PreviewOffsiteTag,
    )

    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        InnerEventPill(
            session = session,
            hourWidth = 66.dp,
            height = 22.dp,
            inter = localBodyFontFamily.current,
            theme = localCalendarThemeMode.current,
            scrollOffsetDp = 0.dp,
            pillLeftInPane = 0.dp,
            onTap = {},
        )
    }
}

/**
 * Each preview below differs only in duration, so different label layouts can be compared side by
 * side.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_30Mins_Preview() {
    InnerEventPillPreview(minutes(30))
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_1Hour_Preview() {
    InnerEventPillPreview(hours(1))
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_1andQuarterHours_Preview() {
    InnerEventPillPreview(minutes(75))
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_1andHalfHours_Preview() {
    InnerEventPillPreview(minutes(90))
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_2Hours_Preview() {
    InnerEventPillPreview(hours(2))
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun InnerEventPill_3Hours_Preview() {
    InnerEventPillPreview(hours(3))
}
