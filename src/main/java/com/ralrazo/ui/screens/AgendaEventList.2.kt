package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.search.titleFragment

val LocalSearchWords: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

@Composable
fun AgendaEventList(
    events: List<EventInstance>,
    state: CalendarState,
    listState: LazyListState,
    bottomPadding: Dp,
    footer: @Composable (() -> Unit)? = null,
) {
    val colors: CalendarColors = LocalCalendarColors.current
    val grouped = events.groupBy { it.occurrenceDate }.toList()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val isPhone = isPhoneLayout()

        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(
                start = if (isPhone) 16.dp else 24.dp,
                end = if (isPhone) 16.dp else 24.dp,
                top = if (isPhone) 2.dp else 4.dp,
                bottom = bottomPadding,
            ),
            modifier = Modifier.fillMaxSize(),
        ) {
            grouped.forEachIndexed { index, (date, dayEvents) ->
                item(key = "header_$date") {
                    AgendaDateHeader(
                        date = date,
                        eventCount = dayEvents.size,
                        colors = colors,
                        dateFormat = state.config.dateHeaderFormat,
                        isLast = index == grouped.lastIndex && footer == null,
                        modifier = Modifier.then(
                            if (date == state.today) Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            } else Modifier
                        ),
                    )
                }
                dayEvents.forEachIndexed { eventIndex, event ->
                    item(key = "event_${event.id}_${date}") {
                        AgendaEventCard(
                            event = event,
                            config = state.config,
                            colors = colors,
                            isToday = date == state.today,
                            isAccessible = state.config.accessibility.enabled,
                            onClick = { state.events.onEventClick?.invoke(event) },
                            modifier = Modifier.then(
                                if (isPhone) {
                                    // On phone, the first card of every group after the first is pulled
                                    // up toward its date header.
                                    val needsTopNegative = eventIndex == 0 && index > 0
                                    // The last card of a group gets a slightly larger bottom gap.
                                    val needsBottomGap = eventIndex == dayEvents.lastIndex
                                    val top = if (needsTopNegative) (-10).dp else 2.dp
                                    val bottom = if (needsBottomGap) 4.dp else 2.dp
                                    Modifier.padding(top = top, bottom = bottom)
                                } else Modifier.padding(vertical = 2.dp)
                            ),
                        )
                    }
                }
            }

            if (footer != null) {
                // The footer sits at the bottom start of a fixed-height trailing item.
                item(key = "footer") {
                    Box(
                        modifier = Modifier.height((8 + 104).dp),
                        contentAlignment = Alignment.BottomStart,
                    ) {
                        Box(
                            Modifier.padding(
                                start = 24.dp,
                                top = 12.dp,
                                bottom = 16.dp,
                            )
                        ) {
                            footer()
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun searchedWordsIn(title: String): IntRange? = LocalSearchWords.current?.let { titleFragment(title, it) }

/**
 * Phone variant of [AgendaEventList].
 */
@Composable
fun PhoneAgendaEventList(
    events: List<EventInstance>,
    state: CalendarState,
    listState: LazyListState,
    bottomPadding: Dp,
    footer: (@Composable () -> Unit)? = null,
) {
    val colors: CalendarColors = LocalCalendarColors.current
    val grouped = events.groupBy { it.occurrenceDate }.toList()

    // Cards are inset 16dp on both sides; the caller decides the space below the last item.
    LazyColumn(
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp, end = 16.dp,
            bottom = bottomPadding,
        ),
        modifier = Modifier.fillMaxSize(),
    ) {
        grouped.forEach { (date, dayEvents) ->
            item(key = "header_$date") {
                PhoneAgendaDateHeader(
                    date = date,
                    eventCount = dayEvents.size,
                    colors = colors,
                    dateFormat = state.config.dateHeaderFormat,
                    modifier = Modifier.then(
                        if (date == state.today) Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                        else Modifier
                    ),
                )
            }
            dayEvents.forEach { event ->
                item(key = "event_${event.id}_${date}") {
                    PhoneAgendaEventCard(
                        event = event,
                        config = state.config,
                        colors = colors,
                        isToday = date == state.today,
                        isAccessible = state.config.accessibility.enabled,
                        onClick = { state.events.onEventClick?.invoke(event) },
                        modifier = Modifier.padding(vertical = 2.dp),
                    )
                }
            }
        }

        if (footer != null) {
            item(key = "footer") {
                Box(
                    modifier = Modifier.height(120.dp),
                    contentAlignment = Alignment.BottomStart,
                ) {
                    Box(modifier = Modifier.padding(start = 24.dp, bottom = 16.dp)) {
                        footer()
                    }
                }
            }
        }
    }
}
