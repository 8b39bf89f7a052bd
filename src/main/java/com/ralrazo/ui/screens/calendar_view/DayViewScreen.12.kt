package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.DAY_FULL
import com.ralrazo.MONTH_NAMES
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.calendar.EventResize
import com.ralrazo.ui.calendar.EventResizeCommit
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.FilterSheet
import com.ralrazo.ui.screens.calendar_view.week_view.WideScreenWidth
import kotlin.reflect.KFunction1
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber

@Composable
private fun DayViewBoxContent(
    state: CalendarState,
    pointer: Boolean,
    today: LocalDate,
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: ScrollState,
    sectionPx: State<KFunction1<LocalDate, Float>>,
    headPxOf: State<KFunction1<LocalDate, Float>>,
    nowOffsetPx: Float,
    density: Density,
    colors: com.ralrazo.CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    visibleDate: State<LocalDate>,
    baseDate: MutableState<LocalDate>,
    viewportHeightPx: MutableState<Float>,
    heads: List<Float>,
    dates: List<LocalDate>,
    tops: List<Float>,
    dayPxs: List<Float>,
    resize: MutableState<EventResize?>,
    hourHeightPx: Float,
    changes: Map<String, EventChange>,
    scheduled: (EventItem) -> Boolean,
    zone: TimeZone,
    parentEventIds: Set<String>,
    allInnerIds: Set<String>,
    textMeasurer: TextMeasurer,
    ambientStyle: TextStyle,
    theme: ThemeColourTransformer.Theme,
    boxScope: BoxWithConstraintsScope,
) {
    val maxWidth = boxScope.maxWidth
    // Full day and month names are used only when the width is at least WideScreenWidth.
    val useFullNames = maxWidth >= WideScreenWidth
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val visibleDay = readVisibleDate(visibleDate = visibleDate)
        // monthNumber (1..12) and isoDayNumber (Monday 1 to Sunday 7) are one-based, so both
        // subtract one to index the arrays. For example, a Sunday gives index 6 into DAY_FULL.
        // Both header variants share the same previous, next and today actions.
        if (pointer) PointerCalendarHeader(state = state, month = "${visibleDay.dayOfMonth} ${MONTH_NAMES[visibleDay.monthNumber - 1]}", year = visibleDay.year, isCurrent = (visibleDay == today), prevDesc = "Previous Day", nextDesc = "Next Day", onPrevious = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = false) }, onNext = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = true) }, onToday = { jumpToToday(scope, today, nowOffsetPx, density, scrollState, baseDate, sectionPx, headPxOf) }, centerTitle = "${DAY_FULL[visibleDay.dayOfWeek.isoDayNumber - 1].uppercase()} \u00b7 ${visibleDay.year}") else DayViewHeader(date = readVisibleDate(visibleDate = visibleDate), today = today, colors = colors, inter = inter, headerFont = headerFont, onPrevious = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = false) }, onNext = { scrollByOneDay(scope, scrollState, sectionPx, visibleDate, forward = true) }, onToday = { jumpToToday(scope, today, nowOffsetPx, density, scrollState, baseDate, sectionPx, headPxOf) }, useFullNames = useFullNames)
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
        // The viewport height is recorded on every layout placement, so it follows size changes.
        Box(Modifier.fillMaxSize().onGloballyPositioned {
            coordinates -> trackViewportHeight(viewportHeightPx, coordinates)
        }, contentAlignment = Alignment.TopStart) {
            // The visible day's header height becomes the inset that stays stuck at the top.
            val currentPos = dates.indexOf(readVisibleDate(visibleDate))
            // indexOf returns -1 when the visible date is not in dates, so getOrElse falls back to
            // a zero inset instead of throwing.
            val currentStuckInset = heads.getOrElse(currentPos) { 0f }
            // The header height arrives in pixels and is converted to Dp here. Because this is a
            // compositionLocalOf, descendants that read the inset recompose whenever the visible
            // day changes.
            CompositionLocalProvider(LocalDayStuckInset provides with (density) { currentStuckInset.toDp() }) {
                dayViewContent(scrollState = scrollState, density = density, tops = tops, heads = heads, dayPxs = dayPxs, resize = resize, pointer = pointer, dates = dates, hourHeightPx = hourHeightPx, changes = changes, scheduled = scheduled, zone = zone, state = state, today = today, nowOffsetPx = nowOffsetPx, colors = colors, inter = inter, parentEventIds = parentEventIds, allInnerIds = allInnerIds, textMeasurer = textMeasurer, ambientStyle = ambientStyle, theme = theme)
            }
        }
    }
    // EventResizeCommit receives the current value, which may be null, and dismissing it clears
    // the shared resize state.
    readResize(resize = resize).also { r -> EventResizeCommit(resize = r, onDismiss = { writeResize(resize = resize, value = null) }) }
    val tier = LocalWindowTier.current
    // The sheet is composed after the column, so it draws on top of it, aligned to the bottom of
    // the enclosing box. It is left out entirely at the Expanded tier.
    if (tier != WindowTier.Expanded) {
        FilterSheet(partners = state.partners, selectedOwnerId = state.selectedOwnerId, onOwnerQueryChange = { q ->
            onOwnerQuery(state, q)
        }, modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter).fillMaxWidth() }, filterTags = state.filterTags, tagFilter = state.tagFilter, onTagFilterQueryChange = { q ->
            onFilterTagQuery(state, q)
        }, onClearTagFilter = { state.clearTagFilter() },
            onToggleHidden = { state.toggleShowHidden() })
    }
}

/**
 * Outside the provider the inset is 0.dp, so nothing is held at the top.
 */
private val LocalDayStuckInset: ProvidableCompositionLocal<Dp> = compositionLocalOf { 0.dp }
