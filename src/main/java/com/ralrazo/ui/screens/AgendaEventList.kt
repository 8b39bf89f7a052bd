/*
 * Builds the agenda screens in Compose: a header with an Upcoming/Past switch, lazy lists of event
 * occurrences grouped by date for wide and phone widths, several card forms for one occurrence,
 * and a floating peek card with a pointer tail. A list of EventInstance is grouped by
 * occurrenceDate into date headers and row composables. Each row reads colours, fonts, theme,
 * minute tick and clock zone from composition locals, and derives a RowPaint, a glyph, a deadline
 * urgency and a due-in countdown from them. Opening and deleting go back through CalendarState,
 * and every row's delete control first raises a confirmation flag. In help mode, compact rows
 * register annotation parts keyed by the occurrence key, and the time-text rectangles are removed
 * again when the text leaves composition.
 */
package com.ralrazo.ui.screens

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.ralrazo.help.PartKey
import com.ralrazo.help.putText
import com.ralrazo.models.colourForTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.colourForTheme
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.calendar_clock
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.a11yHeading
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.CalendarState
import com.ralrazo.models.EventInstance
import com.ralrazo.search.titleFragment
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import com.ralrazo.LocalBodyFontFamily
import kotlinx.datetime.LocalDate
import com.ralrazo.help.annotationPart
import com.ralrazo.helper_extensions.capitalizeFirstLetter
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.models.countsDown
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.EventDeleteConfirmation
import com.ralrazo.ui.rendering.completedReminderFade
import com.ralrazo.ui.rendering.deadlineUrgencyOf
import com.ralrazo.ui.rendering.localMinuteTick
import com.ralrazo.ui.rendering.rememberUrgencyPulse
import com.ralrazo.ui.rendering.urgencyPulse
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.nested_squares
import obnotor.composeapp.generated.resources.repeat
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.DeadlineUrgency
import com.ralrazo.ui.rendering.LocalMinuteTick
import com.ralrazo.ui.rendering.completedReminderDecoration
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import com.ralrazo.models.OccurrenceKey
import com.example.cal.RuleOutput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.ralrazo.ui.new_event.formatClock
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.draw.shadow
import obnotor.composeapp.generated.resources.map_pin
import obnotor.composeapp.generated.resources.x
import com.ralrazo.MONTH_SHORT
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.ui.adaptive.InputMode
import com.ralrazo.ui.adaptive.LocalInputMode
import com.ralrazo.ui.calendar.LocalClockZone
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.LocalContentColor
import org.jetbrains.compose.resources.DrawableResource
import obnotor.composeapp.generated.resources.bell
import obnotor.composeapp.generated.resources.calendar_check
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.calendar_range
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventSeries
import androidx.compose.material3.Surface
import androidx.compose.ui.unit.TextUnit
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.tags.rememberTagChipPaint
import com.ralrazo.ui.components.tags.tagChip
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.time
import com.ralrazo.ui.calendar.ClockTimeline
import com.ralrazo.ui.calendar.clockChangeOn
import com.ralrazo.ui.components.spanCardLabel
import com.ralrazo.ui.screens.base_event.countdownTo
import com.ralrazo.ui.screens.base_event.shortLabel
import com.ralrazo.ui.screens.base_event.spokenLabel
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import androidx.compose.foundation.lazy.LazyItemScope
import com.ralrazo.MONTH_NAMES
import kotlinx.datetime.daysUntil
import kotlinx.datetime.number
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.layout.layoutId
import com.ralrazo.ui.colours.ThemeColourTransformer
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import com.ralrazo.models.EventTag
import com.ralrazo.help.AnnotationParts
import com.ralrazo.help.putText

/**
 * Width threshold kept next to the other one-line row constants; OneLineRow and its measure policy
 * share the one-line layout.
 */
private val OneLineRowMinWidth = 900.dp

/**
 * The current search text, null by default; searchedWordsIn reads it to pick the part of a title
 * to highlight, so titles get no highlight unless a caller provides a value.
 */
val LocalSearchWords: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

/**
 * Canvas width of EventPeekTail; the triangle's base spans this full width.
 */
private val PeekTailWidth = 18.dp

/**
 * Canvas height of EventPeekTail, which is the distance from the triangle's base to its apex.
 */
private val PeekTailHeight = 9.dp

/** Default min row height. */
private val RowMinHeight = 44.dp

/**
 * Minimum height of CompactAgendaRow and of the top row of TimesAgendaRow, so both compact card
 * forms line up in one list.
 */
private val CompactRowMinHeight = 52.dp

/**
 * Fixed title line height for compact cards, so one-line titles keep the same height whatever font
 * the theme supplies.
 */
private val CompactTitleLineHeight = 17.sp

/**
 * Fixed line height for compact metadata text (time line, place, compact tag chips), so these
 * lines match each other.
 */
private val CompactMetaLineHeight = 14.sp

/** Row shape — 10dp rounding. */
private val RowShape = RoundedCornerShape(10.dp)

/**
 * Separator constant; the time annotation code searches for the same three characters, " · ",
 * inside time labels.
 */
private const val LengthSeparator = " · "

/**
 * Draws the pane title with its last word in the accent colour, followed by a two-option pill;
 * selectedTab is 0 for Upcoming and 1 for Past, in the order the options are listed.
 */
@Composable
fun AgendaHeader(title: String, selectedTab: Int, onSelectTab: (Int) -> Unit) {
    // Colours come from the composition local, so the header follows the active calendar theme.
    val k = LocalCalendarColors.current
    // Split the title so its last word is drawn in the accent colour.
    val lastSpace = title.lastIndexOf(' ')
    // Header row — title fills the row, the 2-tab switch trails it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 20.dp, end = 28.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Example: for "My Agenda" lastSpace is 2, so "My " is drawn in the text colour and
        // "Agenda" in the accent colour. With no space, lastSpace is -1, the first span is empty
        // and the whole title is accented.
        val headline = buildAnnotatedString {
            withStyle(SpanStyle(color = k.text)) {
                // lastSpace + 1 keeps the space itself in the plain span.
                append(title.substring(0, lastSpace + 1))
            }
            withStyle(SpanStyle(color = k.accent)) {
                // Runs from just past the last space to the end of the title; this is empty when
                // the title ends with a space.
                append(title.substring(lastSpace + 1))
            }
        }
        // The pane title is marked as a heading for screen readers.
        Text(
            headline,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            fontSize = 30.sp,
            modifier = Modifier
                .weight(1f)
                .a11yHeading(),
        )
        // The pill reports the tapped index straight to onSelectTab; the header keeps no tab state
        // of its own, so the caller must feed the chosen index back as selectedTab.
        SegmentedPill(
            options = listOf(
                "Upcoming",
                "Past",
            ),
            selectedIndex = selectedTab,
            onSelectionChange = onSelectTab,
            modifier = Modifier.width(260.dp).helpTopic("events.upcoming-past"),
            size = SegmentedPillSize.Compact,
        )
    }
}

/**
 * Wide-layout agenda list: a header item for each date, then one boxed AgendaRow per occurrence,
 * then an optional footer item. BoxWithConstraints supplies the width that decides phone spacing.
 */
@Composable
fun AgendaEventList(
    events: List<EventInstance>,
    state: CalendarState,
    listState: LazyListState,
    bottomPadding: Dp,
    footer: @Composable (() -> Unit)? = null,
) {
    val colors: CalendarColors = LocalCalendarColors.current
    // groupBy keeps the order in which dates first appear, so the caller must pass events already
    // sorted; the list itself does not sort dates. Two instances with the same date but far apart
    // in the input still fall into one group.
    val grouped = events.groupBy { it.occurrenceDate }.toList()

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Below 600dp of available width the paddings and card offsets switch to their phone
        // values.
        val isPhone = isPhoneLayout()

        // The caller's bottomPadding becomes content padding, so the last item can scroll clear of
        // anything drawn over the list's bottom.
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
            // Each date contributes one header item followed by its events. index is the group's
            // position and is used for the first-card pull-up and the isLast check.
            grouped.forEachIndexed { index, (date, dayEvents) ->
                item(key = "header_$date") {
                    // The header is treated as last only when it belongs to the final group and no
                    // footer follows it; it then gets 8dp of bottom padding instead of 4dp.
                    AgendaDateHeader(
                        date = date,
                        eventCount = dayEvents.size,
                        colors = colors,
                        isLast = index == grouped.lastIndex && footer == null,
                        modifier = Modifier.then(
                            if (date == state.today) Modifier.semantics {
                                // Today's header is a polite live region, so accessibility
                                // services announce changes to it without interrupting speech
                                // already in progress.
                                liveRegion = LiveRegionMode.Polite
                            } else Modifier
                        ),
                    )
                }
                // Keys join event id and date because a repeating event appears once per date.
                // LazyColumn keys must be unique, so one event id may appear at most once within a
                // date group.
                dayEvents.forEachIndexed { eventIndex, event ->
                    item(key = "event_${event.id}_${date}") {
                        Box(
                            modifier = Modifier.then(
                                if (isPhone) {
                                    // On phone, the first card of every group after the first is pulled
                                    // up toward its date header.
                                    val needsTopNegative = eventIndex == 0 && index > 0
                                    // The last card of a group gets a slightly larger bottom gap.
                                    val needsBottomGap = eventIndex == dayEvents.lastIndex
                                    // A negative top value cannot be used as padding, so it is
                                    // split between offset and padding below.
                                    val top = if (needsTopNegative) (-10).dp else 2.dp
                                    val bottom = if (needsBottomGap) 4.dp else 2.dp
                                    // Example: for the first card of a later group, top is -10dp,
                                    // so the card is offset up by 10dp with 0dp top padding. For
                                    // other cards top is 2dp, so the offset is 0dp and the top
                                    // padding is 2dp. The offset moves only the drawing, not the
                                    // slot the item takes in the list.
                                    Modifier.offset(y = minOf(top, 0.dp)).padding(top = maxOf(top, 0.dp), bottom = bottom)
                                } else Modifier.padding(vertical = 2.dp)
                            ),
                        ) { AgendaRow(event, state) }
                    }
                }
            }

            // The footer is added only when the caller passes one, which also lets the last header
            // count as last.
            if (footer != null) {
                // The footer sits at the bottom start of a fixed-height trailing item.
                item(key = "footer") {
                    // The 8 + 104 = 112dp fixed height leaves room above the footer; BottomStart
                    // pins the footer to the item's lower left corner.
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

/** Narrower than this, the list is laid out for a phone. */
private val PhoneLayoutMaxWidth = 600.dp

/**
 * Reads maxWidth from the surrounding BoxWithConstraints, so it can only be called inside that
 * scope.
 */
private fun BoxWithConstraintsScope.isPhoneLayout(): Boolean = maxWidth < PhoneLayoutMaxWidth

/** A day's heading in the list: its weekday and date, and how many items it holds. */
@Composable
private fun AgendaDateHeader(
    date: LocalDate,
    eventCount: Int,
    colors: CalendarColors,
    isLast: Boolean,
    modifier: Modifier = Modifier,
) {
    // Uses the same body font as the rows beneath it.
    val font = LocalBodyFontFamily.current
    // The last day gets a little more room below when nothing follows it.
    Row(
        modifier.fillMaxWidth().padding(top = 14.dp, bottom = if (isLast) 8.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the heading take the free width and pushes the count to the trailing
        // edge.
        Text(
            dayHeading(date),
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = font,
        )
        // Singular text only for exactly one; zero and every other count take the plural.
        Text(
            if (eventCount == 1) "1 item" else "$eventCount items",
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = font,
        )
    }
}

/** [AgendaDateHeader] for the phone list, where a footer always closes the list. */
@Composable
private fun PhoneAgendaDateHeader(
    date: LocalDate,
    eventCount: Int,
    colors: CalendarColors,
    modifier: Modifier = Modifier,
) = AgendaDateHeader(date, eventCount, colors, isLast = false, modifier = modifier)

/** "Mon 3 February". */
private fun dayHeading(date: LocalDate): String =
    date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() } +
        " ${date.dayOfMonth} ${monthName(date)}"

/**
 * Returns null when no search words are provided. Otherwise it returns whatever range
 * titleFragment finds for the words in the title, and composedEventName receives that range as its
 * highlight.
 */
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
    // Phone list: the same date grouping as AgendaEventList, but with CompactAgendaRow cards and
    // fixed spacing, since no width check is made here.
    val colors: CalendarColors = LocalCalendarColors.current
    // As in the wide list, dates keep the order of the input, and each group's items keep their
    // input order.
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
        // No index is needed here because phone cards get uniform 2dp vertical padding, with no
        // pull-up toward headers.
        grouped.forEach { (date, dayEvents) ->
            item(key = "header_$date") {
                // Headers here always pass isLast = false, so the last header keeps 4dp of bottom
                // padding even when no footer is given.
                PhoneAgendaDateHeader(
                    date = date,
                    eventCount = dayEvents.size,
                    colors = colors,
                    modifier = Modifier.then(
                        if (date == state.today) Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                        else Modifier
                    ),
                )
            }
            // The key pattern is the same as in the wide list, so an event id may appear at most
            // once per date group.
            dayEvents.forEach { event ->
                item(key = "event_${event.id}_${date}") {
                    Box(modifier = Modifier.padding(vertical = 2.dp)) {
                        // The card opens through openEvent, which takes the event, date and tick
                        // straight from the instance.
                        CompactAgendaRow(event, state, onOpen = { openEvent(state, event) })
                    }
                }
            }
        }

        // The footer item is left out entirely when no footer is given.
        if (footer != null) {
            item(key = "footer") {
                // A fixed 120dp slot, with the footer pinned to the bottom start and inset 24dp
                // from the start and 16dp from the bottom.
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

/**
 * Empty state: a centered italic hint that fades in with a 6.dp rise.
 */
@Composable
private fun EmptyState(
    colors: CalendarColors,
    dayMode: Boolean,
) {
    // Reads the body font once for the hint text.
    val inter = LocalBodyFontFamily.current
    // Day mode addresses the single shown day; otherwise the hint speaks of any day.
    val text =
        if (dayMode) {
            "Double-tap this day to add an event."
        } else {
            "Double-tap a day to add an event."
        }

    // Fade in with a 6.dp rise when the empty state enters the composition.
    val progress = remember { Animatable(0f) }
    // Keyed on Unit, so the fade runs once each time the empty state enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 900))
    }
    // Reading progress.value during composition recomposes the text on each animation frame.
    val fraction = progress.value

    // Fills the width so the centred text sits in the middle of the list area, with 32dp of space
    // above and below.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Example: halfway through, fraction is 0.5, so alpha is 0.5 and the text sits (1 - 0.5) *
        // 6 = 3dp below its final place.
        Text(
            text = text,
            color = colors.muted,
            fontSize = 14.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = inter,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .alpha(fraction)
                .offset(y = ((1f - fraction) * 6).dp),
        )
    }
}

// Month header shown above each group of agenda events.
@Composable
internal fun MonthBand(
    date: LocalDate,
    count: Int,
    colors: CalendarColors,
) {
    // The body font is used for both the month label and the count.
    val inter = LocalBodyFontFamily.current
    // The opaque bg background keeps list content from showing through when the band is used as a
    // sticky header.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.bg),
    ) {
        // Top alignment keeps the label and the count aligned at their tops even though they have
        // different letter spacing.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 14.dp, bottom = 8.dp)
                .helpTopic("events.month"),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The month name from monthName plus the year, uppercased, and drawn with wide letter
            // spacing.
            val label = "${monthName(date)} ${date.year}".uppercase()
            // Marked as a heading so screen readers can jump between month sections.
            Text(
                label,
                color = colors.muted,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                fontFamily = inter,
                letterSpacing = 1.8.sp,
                modifier =
                    Modifier
                        .weight(1f)
                        .a11yHeading(),
            )
            // The same singular and plural rule as the date headers: "1 item", otherwise "N
            // items", including "0 items".
            val countLabel = if (count == 1) "1 item" else "$count items"
            Text(
                countLabel,
                color = colors.faint,
                fontSize = 11.sp,
                fontFamily = inter,
            )
        }
        // A 1dp divider closes the band below the label row.
        HorizontalDivider(
            color = colors.divider,
            thickness = 1.dp,
        )
    }
}

/**
 * Date gutter for one agenda date: the day number, the weekday name and a relative day label.
 */
@Composable
internal fun DateGutter(date: LocalDate, today: LocalDate, colors: CalendarColors, narrow: Boolean = false) {
    // Narrow mode shrinks the gutter from 112dp to 64dp and the type sizes to match.
    val inter = LocalBodyFontFamily.current
    // The help annotation is keyed by the date, so each gutter registers its own "gutter" part.
    Column(
        modifier = Modifier.width(if (narrow) 64.dp else 112.dp).helpTopic("events.date")
            .annotationPart("gutter", date),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Today's day number is drawn in the accent colour; every other date uses the text colour.
        Text(
            date.day.toString(),
            fontSize = if (narrow) 24.sp else 28.sp, fontWeight = FontWeight.Bold,
            color = if (date == today) colors.accent else colors.text,
            fontFamily = LocalHeaderFontFamily.current,
            lineHeight = if (narrow) 24.sp else 28.sp
        )
        // The weekday enum name, such as MONDAY, is passed through capitalizeFirstLetter.
        Text(
            date.dayOfWeek.name.capitalizeFirstLetter(), fontSize = if (narrow) 10.sp else 11.sp, fontWeight = FontWeight.Bold,
            color = colors.muted, fontFamily = inter,
            modifier = Modifier.padding(top = 2.dp),
            textAlign = TextAlign.Center,
            lineHeight = if (narrow) 13.sp else 14.sp
        )
        // Relative label from relativeDay, always in the accent colour.
        Text(
            relativeDay(today, date), fontSize = if (narrow) 10.sp else 11.sp, fontWeight = FontWeight.Bold,
            color = colors.accent, fontFamily = inter,
            textAlign = TextAlign.Center,
            lineHeight = if (narrow) 13.sp else 14.sp
        )
    }
}

/**
 * One-line card used by the wide list and by DayAgendaLines in one-line mode. It builds paint,
 * glyph, urgency and countdown, then hands every piece to agendaRowContent, which OneLineRow lays
 * out. The delete flag is shared with the content through a MutableState.
 */
@Composable
private fun AgendaRow(instance: EventInstance, state: CalendarState) {
    // These lowercase locals are distinct from the capitalised ones used by the other cards.
    val c = localCalendarColors.current
    val inter = localBodyFontFamily.current
    val theme = localCalendarThemeMode.current
    val event = instance.event
    val occurrenceDate = instance.occurrenceDate
    // Keyed on colour and theme, so the paint is rebuilt only when one of them changes, not on
    // every minute tick.
    val paint = remember(event.eventColour, theme) {
        RowPaint.of(event.eventColour.colourForTheme(theme), theme)
    }
    val glyph = rememberRowGlyph(event, state)

    // The minute tick changes once a minute, which recomposes the row and recomputes urgency and
    // the countdown.
    val now = localMinuteTick.current
    // countsDown comes from the event's kind. Urgency drives both the pulse animation and the
    // OVERDUE chip.
    val urgency = deadlineUrgencyOf(
        countsDown = event.kind.countsDown,
        isCompleted = instance.isCompleted,
        occurrence = occurrenceDate,
        time = instance.time,
        now = now,
    )
    val pulse = rememberUrgencyPulse(urgency)
    // Null unless the kind counts down, the instance is not completed and the urgency is not
    // Overdue.
    val dueIn = dueInLabel(instance, urgency, now)

    // The state object is kept so agendaRowContent can set it from its ✕ button, while this
    // function reads it through the delegate below.
    val confirmingDeleteState = remember { mutableStateOf(false) }
    var confirmingDelete by confirmingDeleteState
    // The confirmation is composed only while the flag is set; its callbacks are remembered
    // against the state and the instance they act on.
    if (confirmingDelete) {
        val onDeleteEvent = remember(state, occurrenceDate, instance) {
            { state.deleteEvent(occurrenceDate, instance.id) }
        }
        // Deleting one occurrence uses the instance's own key, not its event id.
        val onDeleteOccurrence = remember(state, instance) {
            { state.deleteOccurrence(instance.key) }
        }
        val onDeleteKeeping = remember(state, occurrenceDate, instance) {
            { state.deleteEventKeepingVariants(occurrenceDate, instance.id) }
        }
        // Dismissing clears the flag, which removes the confirmation on the next composition.
        val onDismiss = remember { { confirmingDelete = false } }
        EventDeleteConfirmation(
            event = event,
            occurrence = occurrenceDate,
            onDelete = onDeleteEvent,
            onDeleteOccurrence = onDeleteOccurrence,
            onDeleteKeepingVariants = onDeleteKeeping,
            onDismiss = onDismiss,
        )
    }

    // Opens the detail view with this instance's tick; the lambda is remembered so the clickable
    // below keeps a stable handler.
    val onOpen = remember(state, event, occurrenceDate, instance) {
        { state.openEventDetailSmart(event, occurrenceDate, instance.tick) }
    }
    // Modifier order matters here: clip comes before background and clickable, so the wash and the
    // ripple stay inside the 10dp rounded shape, and the start padding, applied last, insets only
    // the content.
    OneLineRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = RowMinHeight)
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape)
            .helpTopic("list.event-card")
            .clickable(onClick = onOpen)
            .completedReminderFade(instance.isStruck)
            .urgencyPulse(pulse)
            .padding(start = 8.dp),
    ) {
        // Every child emitted here carries a RowSlot layoutId, which the measure policy uses to
        // place it.
        agendaRowContent(
            glyph = glyph,
            paint = paint,
            event = event,
            date = occurrenceDate,
            instance = instance,
            colors = c,
            inter = inter,
            urgency = urgency,
            dueIn = dueIn,
            state = state,
            theme = theme,
            confirmingDelete = confirmingDeleteState,
        )
    }
}

/**
 * Lays its children out in one row using the shared one-line measure policy.
 */
@Composable
private fun OneLineRow(modifier: Modifier, content: @Composable () -> Unit) {
    // The policy object is remembered so the same instance is reused across recompositions.
    val policy = remember { OneLineRowMeasurePolicy }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

/**
 * A compact agenda card for one event occurrence: the event's glyph and
 * title, its chips, its marks and a delete control.
 */
@Composable
fun CompactAgendaRow(instance: EventInstance, state: CalendarState, onOpen: () -> Unit) {
    // Reads colours, font and theme from the uppercase composition locals.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val event = instance.event
    val date = instance.occurrenceDate
    // Same paint derivation as AgendaRow, keyed on event colour and theme.
    val paint = remember(event.eventColour, theme) { RowPaint.of(event.eventColour.colourForTheme(theme), theme) }
    val glyph = rememberRowGlyph(event, state)
    // Reading the minute tick makes the card recompose each minute, so the countdown and urgency
    // stay current.
    val now = LocalMinuteTick.current
    // The arguments are passed by position in the order countsDown, isCompleted, occurrence, time,
    // now.
    val urgency = deadlineUrgencyOf(event.kind.countsDown, instance.isCompleted, instance.occurrenceDate, instance.time, now)
    val pulse = rememberUrgencyPulse(urgency)
    val dueIn = dueInLabel(instance, urgency, now)
    // The "no tag" placeholder is left out of the tag chips.
    val tags = event.tags.filter { it.id != "no_tag" }
    // Help annotations are keyed to this exact occurrence.
    val key = instance.key
    // The set of visible card parts, such as "place", "tags" or "overdue", handed to the card's
    // help annotation.
    val shows = cardParts(instance, tags.isNotEmpty(), urgency, dueIn != null)
    // Deleting from the row always asks for confirmation first.
    var confirmingDelete by remember { mutableStateOf(false) }
    // The callbacks are created inline here, unlike AgendaRow, so each recomposition builds new
    // lambdas.
    if (confirmingDelete) {
        EventDeleteConfirmation(
            event,
            date,
            { state.deleteEvent(date, instance.id) },
            { state.deleteOccurrence(instance.key) },
            { state.deleteEventKeepingVariants(date, instance.id) },
            { confirmingDelete = false },
        )
    }
    // The annotation and help topic come before clip, so they apply to the whole card area;
    // clickable comes after the background so a tap anywhere on the card opens it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = CompactRowMinHeight)
            // Help annotation for the card as a whole.
            .helpTopic("list.event-card")
            .annotationPart("card", key, shows)
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape)
            .clickable(onClick = onOpen)
            .completedReminderFade(instance.isStruck)
            .urgencyPulse(pulse)
            .padding(start = 8.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph is tinted with the paint's stroke and registered as the "kind" part.
        Icon(
            painter = painterResource(glyph.icon),
            contentDescription = glyph.label,
            modifier = Modifier.size(18.dp).annotationPart("kind", key),
            tint = paint.stroke,
        )
        Column(
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // weight(1f) lets a long title ellipsize before it can push the OVERDUE chip out
                // of the row.
                Text(
                    text = composedEventName(event.title, event.qualifier, colors.text, searchedWordsIn(event.title)),
                    modifier = Modifier.weight(1f).annotationPart("title", key),
                    color = colors.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    textDecoration = completedReminderDecoration(instance.isStruck),
                    lineHeight = CompactTitleLineHeight,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chip appears only for Overdue urgency, and in that case dueInLabel has
                // returned null.
                if (urgency == DeadlineUrgency.Overdue) OverdueChip()
            }
            // The time, countdown and place wrap onto more lines when the card is narrow.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                CompactAgendaPlace(event, date, instance, dueIn, key, colors, inter)
            }
            // A pending copy conflict for this event adds a CHOOSE chip ahead of the tags.
            val needsChoice = state.copyConflicts.containsKey(event.id)
            // The tag row is left out entirely when there is nothing to show, so it adds no
            // height.
            if (tags.isNotEmpty() || needsChoice) {
                FlowRow(
                    modifier = Modifier.padding(top = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    CompactAgendaTags(needsChoice, tags, theme, key)
                }
            }
        }
        // The marks row is registered as one "marks" annotation, whichever marks it holds.
        Row(
            modifier = Modifier.padding(start = 8.dp).annotationPart("marks", key),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Repeating shows only the icon, with no count.
            if (event.repeatsMoreThanOnce) Mark(Res.drawable.repeat, null, "Repeats")
            // The alert count is shown only when there is more than one.
            if (event.alerts.isNotEmpty()) Mark(
                Res.drawable.alarm,
                if (event.alerts.size > 1) event.alerts.size else null, "Alerts",
            )
            // Inner events always show their count, including a count of 1.
            if (event.innerEvents.isNotEmpty()) Mark(
                Res.drawable.nested_squares, event.innerEvents.size, "Inner events",
            )
        }
        // The 32dp slot is always present so cards with and without a delete button have equal
        // widths; only rows whose owner is null get the "delete" annotation.
        Box(
            modifier = Modifier.size(32.dp)
                .then(if (instance.owner == null) Modifier.annotationPart("delete", key) else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // Only rows without an owner offer a delete button.
            if (instance.owner == null) {
                // Tapping only raises the confirmation flag; nothing is deleted until the dialog's
                // callbacks run.
                TextButton(
                    onClick = { confirmingDelete = true },
                    modifier = Modifier.helpTopic("list.delete"),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    CompactCloseGlyph(colors, inter)
                }
            }
        }
    }
}

/**
 * Renders one day's agenda entries in the order dayAgendaItems returns them. In one-line mode
 * single entries use AgendaRow, which opens events through CalendarState itself and ignores
 * onOpen.
 */
@Composable
fun DayAgendaLines(
    day: List<EventInstance>,
    state: CalendarState,
    onOpen: (EventInstance) -> Unit,
    oneLine: Boolean = false
) {
    // Events are grouped by `dayAgendaItems`: a single event gets its own row, same-time groups share one.
    for (item in dayAgendaItems(day)) {
        // The when is exhaustive over the two item types, so a new DayAgendaItem subtype needs a
        // branch here.
        when (item) {
            is DayAgendaItem.One ->
                if (oneLine) AgendaRow(item.instance, state)
                else CompactAgendaRow(item.instance, state, { onOpen(item.instance) })
            is DayAgendaItem.Times -> TimesAgendaRow(item, state, onOpen)
        }
    }
}

// This part of the file holds the card that shows one day's timed agenda entry: its title,
// its time line, the toggle for the times and the delete actions. The members below are
// declared in other parts of the file and are used here:
//   CompactRowMinHeight, CompactTitleLineHeight, CompactMetaLineHeight, RowShape
//   private fun deleteButtonLabel(colors: CalendarColors, inter: FontFamily, scope: RowScope)
//   private fun timesFlowItems(item: DayAgendaItem.Times, anyLeft: Boolean, next: EventInstance, now: LocalDateTime, onOpen: (EventInstance) -> Unit, scope: FlowRowScope)
//   private fun TimesCountChip(item: DayAgendaItem.Times, color: Color)
//   private fun rememberRowGlyph(event: EventSeries, state: CalendarState): RowGlyph
//   private fun timesLine(dslRule: String, item: DayAgendaItem.Times, next: EventInstance, anyLeft: Boolean, color: Color): AnnotatedString
@Composable
private fun TimesAgendaRow(
    item: DayAgendaItem.Times,
    state: CalendarState,
    onOpen: (EventInstance) -> Unit,
) {
    // Card for several same-day instances of one event, built from the first instance's event and
    // date.
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val themeMode = LocalCalendarThemeMode.current
    val event = item.first.event
    val occurrenceDate = item.first.occurrenceDate
    val paint = remember(event.eventColour, themeMode) {
        RowPaint.of(event.eventColour.colourForTheme(themeMode), themeMode)
    }
    val glyph = rememberRowGlyph(event, state)
    val minuteTick = LocalMinuteTick.current
    // pointer is the instance the card targets: the first not yet past, else the first of the day.
    // A click on the main row opens it.
    val pointer = next(item, minuteTick)
    // True only when the card's date is the current tick's date and at least one instance is still
    // ahead. Example: on an earlier day this is false, so the line shows the full range and no
    // chip gets the next ring.
    val partActive = occurrenceDate == minuteTick.date &&
        item.instances.any { !it.isPast(minuteTick) }
    // Keyed on event id and date, so a reused composable slot for another event or day starts
    // collapsed.
    var isExpanded by remember(event.id, occurrenceDate) { mutableStateOf(false) }
    // Inline delete confirmation
    val showDeleteConfirm = remember { mutableStateOf(false) }
    if (showDeleteConfirm.value) {
        // Deleting a single occurrence builds an OccurrenceKey from the event id and the card's
        // date, not from any one instance's key.
        EventDeleteConfirmation(
            event = event,
            occurrence = occurrenceDate,
            onDelete = { state.deleteEvent(occurrenceDate, event.id) },
            onDeleteOccurrence = {
                state.deleteOccurrence(
                    OccurrenceKey(event.id, RuleOutput(occurrenceDate)),
                )
            },
            onDeleteKeepingVariants = { state.deleteEventKeepingVariants(occurrenceDate, event.id) },
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
    // The outer Column carries the shape, wash and border, so the expanded chips share the card
    // background with the top row.
    Column(
        Modifier
            .fillMaxWidth()
            .helpTopic("list.event-card")
            .clip(RowShape)
            .background(paint.wash)
            .border(1.dp, paint.outline, RowShape),
    ) {
    // Only the top row is clickable; the expanded chip area below handles its own taps.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = CompactRowMinHeight)
            .clickable { onOpen(pointer) }
            .padding(start = 8.dp, top = 6.dp, end = 0.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painterResource(glyph.icon),
            contentDescription = glyph.label,
            modifier = Modifier.size(18.dp),
            tint = paint.stroke,
        )
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No search highlight is passed here, unlike the other compact card.
                Text(
                    composedEventName(event.title, event.qualifier, c.text),
                    Modifier.weight(1f),
                    color = c.text,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    lineHeight = CompactTitleLineHeight,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The chip is tinted with the event's stroke colour.
                TimesCountChip(item, paint.stroke)
            }
            // The next instance, recomputed with the minute tick.
            Text(
                timesLine(event.dslRule, item, pointer, partActive, c.text),
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = body,
                lineHeight = CompactMetaLineHeight,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // Toggles the chip list. The clip gives the ripple rounded 8dp corners inside the 32dp
        // target.
        Box(
            Modifier
                .size(32.dp)
                .helpTopic("list.times")
                .clip(RoundedCornerShape(8.dp))
                .clickable { isExpanded = !isExpanded },
            contentAlignment = Alignment.Center,
        ) {
            // The content description changes with the state, so screen readers announce what a
            // tap will do.
            Icon(
                if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (isExpanded) "Hide the times" else "Show the times",
                modifier = Modifier.size(20.dp),
                tint = c.muted,
            )
        }
        // Delete button in a fixed-size slot; left out when the occurrence has an owner.
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            // The owner of the first instance decides whether delete is offered for the whole
            // card.
            if (item.first.owner == null) {
                TextButton(
                    onClick = { showDeleteConfirm.value = true },
                    modifier = Modifier.helpTopic("list.delete"),
                    contentPadding = PaddingValues(2.dp),
                ) {
                    TimesCloseGlyph(c, body)
                }
            }
        }
    }

    // Chips are indented 36dp so they start under the title rather than under the glyph.
    if (isExpanded) {
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(start = 36.dp, top = 4.dp, end = 10.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // partActive is passed as anyLeft, so the next ring is drawn only on today's card
            // while instances remain.
            TimesAgendaInstances(item, partActive, pointer, minuteTick, onOpen)
        }
    }
    }
}

// Chip showing how many times an event occurs in the day, and how many are done.
@Composable
private fun TimesCountChip(item: DayAgendaItem.Times, colour: Color) {
    // Example: five instances with two completed give "×5 · 2 done"; with none completed the text
    // is just "×5".
    val done = item.instances.count { it.isCompleted }
    // The total counts every instance, completed or not.
    val total = item.instances.size
    // The background is the stroke colour at 16% alpha, behind text in the full colour.
    Text(
        "×$total" + (if (done > 0) " · $done done" else ""),
        modifier = Modifier
            .helpTopic("list.count")
            .clip(RoundedCornerShape(6.dp))
            .background(colour.copy(alpha = 0.16f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = colour,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        maxLines = 1,
    )
}

/** The instance the row points at: the first not yet past at [now], else the first of the day. */
private fun next(item: DayAgendaItem.Times, now: LocalDateTime): EventInstance =
    item.instances.firstOrNull { !it.isPast(now) } ?: item.instances.first()

/**
 * Builds the card's second line: an optional cadence prefix, then either the next time in bold or
 * the day's first-to-last range. The range uses the first and last list entries, so it relies on
 * instances being ordered by time.
 */
private fun timesLine(
    dslRule: String,
    item: DayAgendaItem.Times,
    next: EventInstance,
    anyLeft: Boolean,
    ink: Color,
): AnnotatedString = buildAnnotatedString {
    // Within-day cadence prefix, when the rule has one.
    withinDayCadence(dslRule)?.let { append("$it · ") }
    // anyLeft comes from partActive, so a past or future day always shows the range.
    if (anyLeft) {
        append("next ")
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Bold)) {
            // Only the clock text is styled; "next " takes the caller's muted colour.
            append(formatClock(next.time))
        }
    } else {
        // With a single instance the range shows the same time on both sides of the dash.
        append(formatClock(item.instances.first().time) + "–" + formatClock(item.instances.last().time))
    }
}

@Composable
private fun TimeChip(
    instance: EventInstance,
    isNext: Boolean,
    isPast: Boolean,
    onClick: () -> Unit,
) {
    // Fully rounded pill, because 99dp exceeds half of any chip height.
    val colors = LocalCalendarColors.current
    // The same shape is used for clip and border so the ring follows the pill's edge.
    val shape = RoundedCornerShape(99.dp)
    // The next chip gets an accent ring; past or completed ones fade to faint.
    Text(
        formatClock(instance.time),
        modifier = Modifier
            .helpTopic("list.time-chip")
            .clip(shape)
            .background(if (isNext) colors.surface else colors.surface2)
            .border(1.5.dp, if (isNext) colors.accent else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color =
            when {
                // isNext is checked first, so a completed chip that is also next still shows the
                // accent colour; completed only adds the strike decoration.
                isNext -> colors.accent
                // A chip that is past and a chip that is completed both fade to faint.
                instance.isCompleted || isPast -> colors.faint
                else -> colors.text
            },
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        textDecoration = completedReminderDecoration(instance.isCompleted),
    )
}

/**
 * Fixed card width, shared by EventPeekCard with any caller that needs to position the card.
 */
val PeekWidth = 236.dp

// Preview card for one event occurrence: colour wash, title, tags, time, place
// and markers for repeats, alerts and inner events.
@Composable
fun EventPeekCard(
    instance: EventInstance,
    modifier: Modifier = Modifier,
    // When set, the title row shows a close control.
    onClose: (() -> Unit)? = null,
    // When set, the whole card is clickable.
    onClick: (() -> Unit)? = null,
    // Passed to the card's clickable; null lets the clickable use its own.
    interactionSource: MutableInteractionSource? = null,
) {
    // Colours, font and theme are read from composition locals, as in the rows.
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val mode = LocalCalendarThemeMode.current
    val event = instance.event
    val date = instance.occurrenceDate
    // Same paint derivation as the rows, so the peek card matches the event's row.
    val paint = remember(event.eventColour, mode) { RowPaint.of(event.eventColour.colourForTheme(mode), mode) }
    // Example: a Monday renders as "Mon" plus the day of month plus the MONTH_SHORT entry, indexed
    // by monthNumber - 1 because months count from 1.
    val day = date.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() } +
        " ${date.dayOfMonth} ${MONTH_SHORT[date.monthNumber - 1]}"

    // Modifier order matters here: shadow and clip use RowShape, surface goes under the
    // translucent wash, the clickable comes before the border and padding so the whole card is the
    // hit area, and the padding insets only the content.
    Column(
        modifier
            .width(PeekWidth)
            .shadow(8.dp, RowShape)
            .clip(RowShape)
            .background(c.surface)
            .background(paint.wash)
            .then(
                // The whole card is the click target when onClick is set.
                if (onClick == null) Modifier
                else Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    onClickLabel = "Open",
                    onClick = onClick,
                ),
            )
            .border(1.dp, paint.outline, RowShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Title row: glyph, then the name with its qualifier, then tags.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The peek card uses the kind's glyph directly, not rememberRowGlyph, so grouped
            // events show their kind icon here rather than the shift glyph.
            Icon(
                painter = painterResource(event.kind.glyph),
                contentDescription = event.kind.label,
                modifier = Modifier.size(17.dp),
                tint = paint.stroke,
            )
            // Without a close control the title takes only the width it needs, so the tags sit
            // right after it.
            Text(
                text = composedEventName(event.title, event.qualifier, c.text),
                // Fills the row only when a close control follows it.
                modifier = Modifier.weight(1f, fill = onClose != null),
                color = c.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // At most two tags, skipping the placeholder tag.
            event.tags.filter { it.id != "no_tag" }.take(2).forEach { tag ->
                TagChip(tag.name, tag.colourForTheme(mode))
            }

            // Close control, only when onClose is set.
            onClose?.let { close ->
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(onClickLabel = "Close", onClick = close),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon is decorative within a Box that already has the Close click label.
                    Icon(
                        painterResource(Res.drawable.x),
                        contentDescription = "Close",
                        modifier = Modifier.size(13.dp),
                        tint = c.muted,
                    )
                }
            }
        }

        // Detail block, indented past the glyph so it reads as the title's body.
        Column(Modifier.padding(start = 27.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The zone lets whenLabel account for a clock change on the card's date.
            val clockZone = LocalClockZone.current
            // Example: "Mon 3 Feb · " followed by whenLabel's output, such as a time range and its
            // length.
            Text(
                text = "$day · ${whenLabel(event, date, clockZone, instance.time)}",
                color = c.muted,
                fontSize = 12.sp,
                fontFamily = inter,
                maxLines = 1,
            )
            // Place line, only for a non-blank location.
            val where = event.location?.displayText?.takeIf { it.isNotBlank() }
            // Blank or missing locations hide the whole row.
            if (where != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        painter = painterResource(Res.drawable.map_pin),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = c.faint,
                    )
                    Text(
                        text = where,
                        color = c.muted,
                        fontSize = 12.sp,
                        fontFamily = inter,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // These three values decide whether the marks row appears at all.
            val repeats = event.repeatsMoreThanOnce
            val alerts = event.alerts.size
            val inner = event.innerEvents.size
            // The row is left out when no mark applies, so it takes no vertical space.
            if (repeats || alerts > 0 || inner > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (repeats) Mark(Res.drawable.repeat, null, "Repeats")
                    // A single alert shows only the icon; the count appears from two alerts on.
                    if (alerts > 0) Mark(Res.drawable.alarm, if (alerts > 1) alerts else null, "Alerts")
                    if (inner > 0) Mark(Res.drawable.nested_squares, inner, "Inner events")
                }
            }
            // Hint worded for the current input mode.
            val input = LocalInputMode.current
            // Pointer input reads "Click to open"; every other input mode reads "Tap to open".
            Text(
                text = if (input == InputMode.Pointer) "Click to open" else "Tap to open",
                modifier = Modifier.padding(top = 4.dp),
                color = c.faint,
                fontSize = 10.5.sp,
                fontFamily = inter,
            )
        }
    }
}

/**
 * Shared glyph for events that have a group base, using the repeat icon with the label "Shift".
 */
private val ShiftGlyph = RowGlyph(icon = Res.drawable.repeat, label = "Shift")

/**
 * Each kind maps to one drawable; the when is exhaustive, so a new kind fails to compile until it
 * is added here.
 */
val CalendarItemKind.glyph: DrawableResource
    get() = when (this) {
        CalendarItemKind.Event      -> Res.drawable.calendar_days
        CalendarItemKind.Reminder   -> Res.drawable.bell
        CalendarItemKind.Deadline   -> Res.drawable.calendar_check
        CalendarItemKind.TimePeriod -> Res.drawable.calendar_range
    }

/**
 * Label used as the glyph's content description, in the same order as the glyph mapping.
 */
private val CalendarItemKind.label: String
    get() = when (this) {
        CalendarItemKind.Event -> "Event"
        CalendarItemKind.Reminder -> "Reminder"
        CalendarItemKind.Deadline -> "Deadline"
        CalendarItemKind.TimePeriod -> "Time Period"
    }

// The leading glyph of an event row: events that belong to a group base get the shift glyph,
// all others the glyph and label of their kind.
@Composable
private fun rememberRowGlyph(event: EventSeries, state: CalendarState): RowGlyph = remember(
  event.id,
  event.parentId,
  event.relation,
  event.kind,
) {
  // The result is cached by id, parentId, relation and kind only; a change inside state that
  // leaves these four untouched does not recompute the glyph.
  when {
    state.groupBaseOf(event) != null -> ShiftGlyph
    else -> RowGlyph(icon = event.kind.glyph, label = event.kind.label)
  }
}

// Clickable, hoverable tail of an event, filled with the event's colour and pointing down or up.
@Composable
internal fun EventPeekTail(
  instance: EventInstance,
  pointsDown: Boolean,
  interactionSource: MutableInteractionSource,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Colours and theme give the tail the same paint as its card.
  val colours = LocalCalendarColors.current
  val theme = LocalCalendarThemeMode.current
  val event = instance.event
  // Recomputed only when the event's colour or the theme changes.
  val paint = remember(event.eventColour, theme) {
    RowPaint.of(
      event.eventColour.colourForTheme(theme),
      theme,
    )
  }
  // Hover and press both come from the caller's interaction source, which the peek card may share,
  // so both respond together.
  val hovered by interactionSource.collectIsHoveredAsState()
  val pressed by interactionSource.collectIsPressedAsState()
  val contentColour = LocalContentColor.current
  // Press wins over hover: 10% alpha when pressed, 8% when only hovered, and transparent
  // otherwise.
  val highlightAlpha = when {
    pressed -> 0.10f
    hovered -> 0.08f
    else    -> 0.00f
  }
  // The overlay tint is the current content colour at that alpha.
  val highlightColour = contentColour.copy(alpha = highlightAlpha)
  // indication is null because the highlight is painted into the triangle itself; a default ripple
  // would fill the rectangular canvas around it.
  Canvas(
    modifier = modifier
      .size(PeekTailWidth, PeekTailHeight)
      .hoverable(interactionSource)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        onClickLabel = "Open",
        onClick = onClick,
      ),
  ) {
    // Passes the draw scope on so the helper can read the canvas size.
    drawEventPeekTail(pointsDown, colours, paint, highlightColour, this)
  }
}

/** The tail as a triangle pointing down (or up), washed like its card and edged in its outline. */
private fun drawEventPeekTail(
  pointsDown: Boolean,
  colours: CalendarColors,
  paint: RowPaint,
  highlight: Color,
  scope: DrawScope,
) = with(scope) {
  // Down: the base runs along the top edge and the apex sits at the bottom centre. Up: the base
  // runs along the bottom and the apex sits at the top centre. Example: on an 18 by 9 canvas
  // pointing down, the apex is at (9, 9).
  val path = Path().apply {
    if (pointsDown) {
      moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height)
    } else {
      moveTo(0f, size.height); lineTo(size.width, size.height); lineTo(size.width / 2f, 0f)
    }
    // close() joins the apex back to the start, so the outline stroke covers all three sides.
    close()
  }
  // The card's surface goes under the translucent wash, so the tail reads as part of the card.
  drawPath(path, colours.surface)
  // The wash, then the hover overlay, then the outline are drawn in order, each over the one
  // before.
  drawPath(path, paint.wash)
  drawPath(path, highlight)
  // The stroke width is converted from 1dp to pixels for the current density.
  drawPath(path, paint.outline, style = Stroke(width = 1.dp.toPx()))
}

/**
 * A small glyph with an optional count beside it, tinted to the muted
 * metadata colour.
 */
@Composable
private fun Mark(icon: DrawableResource, count: Int?, description: String) {
    // Icon and count share the muted colour.
    val colors = LocalCalendarColors.current
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = description,
            modifier = Modifier.size(14.dp),
            tint = colors.muted,
        )
        // A null count shows the icon alone; a zero count would still be printed.
        if (count != null) {
            Text(
                text = count.toString(),
                color = colors.muted,
                fontSize = 11.sp,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

/**
 * compact shrinks the font from 11 to 10sp, the corner from 8 to 7dp and the padding, and fixes
 * the line height to match compact metadata lines.
 */
@Composable
fun TagChip(name: String, colour: Colour, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Background and ink colours come from the shared tag chip paint.
    val paint = rememberTagChipPaint(colour)
    // Font size depends only on compact.
    val fontSize = if (compact) 10.sp else 11.sp
    // Unspecified lets the non-compact chip use the default line height.
    val lineHeight = if (compact) CompactMetaLineHeight else TextUnit.Unspecified
    // tagChip paints the chip before the padding is applied, so the padding sits inside the
    // coloured area.
    Text(
        text = name,
        modifier = modifier.tagChip(paint, RoundedCornerShape(if (compact) 7.dp else 8.dp))
            .padding(horizontal = if (compact) 7.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        color = paint.ink,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = lineHeight,
        maxLines = 1,
    )
}

@Composable
private fun OverdueChip(modifier: Modifier = Modifier) {
    // The text sets no colour, so it takes the content colour that the Surface provides for the
    // danger colour.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = LocalCalendarColors.current.danger,
    ) {
        Text(
            "OVERDUE",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
    }
}

@Composable
private fun ChooseChip(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    // The background is accentBg, with the text explicitly in accent.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(6.dp),
        color = colors.accentBg,
    ) {
        Text(
            "CHOOSE",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = colors.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
        )
    }
}

/**
 * The due-in label for an item that counts down and is neither completed nor
 * overdue. Null otherwise.
 */
private fun dueInLabel(
    instance: EventInstance,
    urgency: DeadlineUrgency,
    now: LocalDateTime,
): DueIn? =
    if (!instance.event.kind.countsDown || instance.isCompleted) {
        // Kinds that do not count down, and completed items, never show a countdown.
        null
    } else if (urgency == DeadlineUrgency.Overdue) {
        // Overdue items show the OVERDUE chip instead of a countdown.
        null
    } else {
        // DueIn keeps a short form for display and a spoken form for accessibility.
        val remaining = countdownTo(instance.occurrenceDate, instance.time, now)
        DueIn(remaining.shortLabel(), remaining.spokenLabel())
    }

@Composable
private fun WhenWithCountdown(label: String, dueIn: DueIn?, annotationOwner: Any? = null) {
    // Draws the time label with an optional bold "Due in …" suffix and wires up the help
    // annotations for its parts.
    val colors = LocalCalendarColors.current
    // The suffix is joined by the same " · " separator that timeAnnotations looks for, so a label
    // that has no separator of its own gets its "times" part ending before "Due in".
    val text = buildAnnotatedString {
        append(label)
        if (dueIn != null) {
            append(" · ")
            withStyle(
                SpanStyle(
                    color = colors.text,
                    fontWeight = FontWeight.Bold,
                )
            ) { append("Due in ${dueIn.short}") }
        }
    }
    // The latest text layout, read by the time annotations to place their bounds.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Without a countdown no semantics override is added, and the visible text is read as it is.
    val withCountdown = if (dueIn == null) {
        Modifier
    } else {
        // The properties lambda is remembered on label and dueIn, so the semantics block is
        // rebuilt only when either changes.
        Modifier.semantics(
            properties = remember<SemanticsPropertyReceiver.() -> Unit>(label, dueIn) {
                {
                    // An empty label gives "Due in …" alone; otherwise the label comes first, then
                    // a comma and the spoken countdown.
                    contentDescription = if (label.isEmpty()) {
                        "Due in ${dueIn.spoken}"
                    } else {
                        "$label, due in ${dueIn.spoken}"
                    }
                }
            }
        )
    }
    // Returns the modifier unchanged outside help mode or when no owner is given.
    val withTimeLabels = withCountdown.timeAnnotations(label, annotationOwner, layout)
    // maxLines = 1 matters here because the annotation rectangles are measured from the first line
    // only.
    Text(
        text = text,
        modifier = withTimeLabels,
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = LocalBodyFontFamily.current,
        lineHeight = CompactMetaLineHeight,
        maxLines = 1,
        onTextLayout = remember { { result: TextLayoutResult -> layout.value = result } },
    )
}

/**
 * Registers the time annotations of [annotationOwner] while help mode has
 * annotation parts, and reports their bounds from the laid-out text. Returns the
 * modifier unchanged when there are no parts or no owner.
 *
 * The effect is keyed on the parts and the owner only, so a new text layout does
 * not register the annotations again.
 */
@Composable
private fun Modifier.timeAnnotations(
    label: String,
    annotationOwner: Any?,
    layout: MutableState<TextLayoutResult?>,
): Modifier {
    // Null outside help mode, and then nothing is registered.
    val parts = LocalHelpMode.current?.annotation?.parts
    // Returning early here skips the DisposableEffect as well; this is allowed because the branch
    // depends only on these two values.
    if (parts == null || annotationOwner == null) return this
    // Each time parts or the owner changes, the old parts are removed and the effect starts again;
    // dispose also runs when the text leaves composition.
    DisposableEffect(parts, annotationOwner) {
        onDispose {
            parts.remove(PartKey(annotationOwner, "times"))
            parts.remove(PartKey(annotationOwner, "length"))
        }
    }
    // -1 when the label has no " · ", and in that case nothing is registered.
    val separator = label.indexOf(" · ")
    // The callback runs after each placement; it reads the latest layout from the state, so the
    // rectangles follow the text without the effect being registered again.
    return onGloballyPositioned(
        remember<(LayoutCoordinates) -> Unit>(layout, separator, label, parts, annotationOwner) {
            // Remembered on all of its inputs, so a changed label or separator position produces a
            // fresh callback.
            positioned@{ coords ->
                val result = layout.value ?: return@positioned
                // An empty label, or a label with no separator, registers no parts.
                if (label.isEmpty() || separator < 0) return@positioned
                val origin = coords.positionInWindow()
                // Example: with the separator at index 11, "times" spans characters 0 to 10 and
                // "length" starts at 11 + 3 = 14, just past the three-character " · ", and runs to
                // the label's end.
                val start = result.span(0, separator)

                // Rectangles are moved into window coordinates by adding the text's window origin.
                parts.putText(annotationOwner, "times", start.translate(origin))
                parts.putText(annotationOwner, "length", result.span(separator + 3, label.length).translate(origin))
            }
        }
    )
}

/** The bounding box covering a character range on the first line of [this] text layout. */
private fun TextLayoutResult.span(
    start: Int,
    end: Int,
): Rect {
    // Box of the first character in the range.
    val first = getBoundingBox(start)
    // end - 1 is the last included character; coercion keeps an empty range from reading before
    // start.
    val last = getBoundingBox((end - 1).coerceAtLeast(start))
    val top = getLineTop(0)
    val bottom = getLineBottom(0)
    return Rect(first.left, top, last.right, bottom)
}

/**
 * Collects the names of the optional parts a compact card shows, for the card's help annotation.
 * Each name is added only when its element is drawn.
 */
private fun cardParts(
    instance: EventInstance,
    hasTags: Boolean,
    urgency: DeadlineUrgency,
    countingDown: Boolean,
): Set<String> =
    buildSet {
        val event = instance.event
        // The condition matches the place row: a null or blank location adds nothing.
        if (!event.location?.displayText.isNullOrBlank()) add("place")
        if (hasTags) add("tags")
        if (event.repeatsMoreThanOnce) add("repeats")
        if (event.alerts.isNotEmpty()) add("alerts")
        if (event.innerEvents.isNotEmpty()) add("inner-events")
        // "overdue" and "countdown" are never both present, because dueInLabel returns null for
        // Overdue.
        if (urgency == DeadlineUrgency.Overdue) add("overdue")
        if (countingDown) add("countdown")
    }

/**
 * What a card's time reads as: the span label for date spans, "All day" for
 * all-day items, a single clock time for kinds other than events, and otherwise
 * the start and end times with the event's length, which accounts for a clock
 * change on [date].
 */
private fun whenLabel(
    event: EventSeries,
    date: LocalDate,
    timeZone: TimeZone,
    startTime: LocalTime = event.time,
): String {
    // Date spans return first, so all-day and kind checks never apply to them.
    if (event.kind.isDateSpan) return spanCardLabel(date, event.spanEndDateFor(date))
    if (event.allDay) return "All day"
    // Reminders, deadlines and time periods that are not date spans show only their start time.
    if (event.kind != CalendarItemKind.Event) return formatClock(startTime)
    // The end time wraps past midnight using modulo 1440. Example: a start of 23:30 is 1410
    // minutes, plus 90 gives 1500, and 1500 % 1440 = 60, so the end is 01:00 and the length reads
    // "1h 30m".
    val minutes = event.duration.toTotalMinutes()
    val startMinutes = startTime.hour * 60 + startTime.minute
    val endMinutes = (startMinutes + minutes) % 1440
    // End hours and minutes come from dividing by 60 and taking the remainder.
    val endTime = LocalTime(endMinutes / 60, endMinutes % 60)
    // The length label uses the clock-adjusted length, while the end time above is plain
    // arithmetic on the nominal duration.
    val length = trueLength(startMinutes, minutes, date, timeZone)
    return "${formatClock(startTime)}–${formatClock(endTime)} · ${lengthLabel(length)}"
}

/**
 * How long the event really is in minutes. On a day without a clock change this
 * is [minutes] unchanged.
 */
private fun trueLength(
    startMinutes: Int,
    minutes: Int,
    date: LocalDate,
    timeZone: TimeZone,
): Int {
    // When clockChangeOn finds no change on that date the nominal minutes are returned unchanged.
    val change = clockChangeOn(date, timeZone) ?: return minutes
    // The span runs from the start to the nominal end in minutes of the day; its width is the true
    // length.
    val (from, to) = ClockTimeline.trueLength(change).span(startMinutes, startMinutes + minutes)
    return to - from
}

/**
 * Example: 45 gives "45m", 120 gives "2h" and 90 gives "1h 30m". Zero or negative values fall into
 * the first branch.
 */
private fun lengthLabel(minutes: Int): String =
    when {
        minutes < 60 -> "${minutes}m"
        minutes % 60 == 0 -> "${minutes / 60}h"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }

// Sticky header content for one month section of the agenda list.
@Composable
private fun LazyItemScope.StickyMonthHeader(date: LocalDate, count: Int, colors: CalendarColors) =
    MonthBand(date, count, colors)

// Click handler for an agenda row: opens the detail view of the tapped occurrence.
private fun openEvent(state: CalendarState, instance: EventInstance) =
        state.openEventDetailSmart(instance.event, instance.occurrenceDate, instance.tick)

/**
 * d counts whole days from today to date, negative for the past. Example: 20 gives "In 2 weeks",
 * 75 gives "In 2 months" and -20 gives "2 weeks ago". Weeks and months use integer division by 7
 * and 30.
 */
fun relativeDay(today: LocalDate, date: LocalDate): String = when (val d = today.daysUntil(date)) {
    // The branches are tried in order, so the single-day cases come before the ranges.
    0              -> "Today"
    1              -> "Tomorrow"
    -1             -> "Yesterday"
    in 2..13       -> "In $d days"
    in 14..59      -> "In ${d / 7} weeks"
    in 60..Int.MAX_VALUE -> "In ${d / 30} months"
    in -13..-2     -> "${-d} days ago"
    in -59..-14    -> "${-d / 7} weeks ago"
    else           -> "${-d / 30} months ago"
}

/**
 * Months are numbered from 1, hence the - 1 to index MONTH_NAMES.
 */
private fun monthName(date: LocalDate): String =
    MONTH_NAMES[date.month.number - 1].capitalizeFirstLetter()

// One day's row of the agenda: the date gutter, the event lines and a divider below.
@Composable
internal fun LazyItemScope.agendaEventListItem(
    colors: CalendarColors,
    date: LocalDate,
    state: CalendarState,
    oneLine: Boolean,
    dayEvents: List<EventInstance>,
) {
    // A day in the dated layout: the gutter on the left, the day's entries on the right and a
    // divider below.
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The gutter uses its default wide width here.
            DateGutter(date = date, today = state.today, colors = colors)
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.spacedBy(if (oneLine) 2.dp else 4.dp),
            ) {
                // Remembered on state, so DayAgendaLines gets a stable callback that opens the
                // tapped instance.
                val onOpen = remember(state) { { instance: EventInstance -> openEvent(state, instance) } }
                DayAgendaLines(
                    day = dayEvents,
                    state = state,
                    onOpen = onOpen,
                    oneLine = oneLine,
                )
            }
        }
        HorizontalDivider(thickness = 1.dp, color = colors.divider)
    }
}

@Composable
internal fun LazyItemScope.agendaEventListFooter(
    footer: @Composable () -> Unit,
) {
    // Composes the caller's footer as the item's content, unchanged.
    footer()
}

/**
 * Emits every child of a one-line row, each tagged with a RowSlot id. Chip slots can repeat:
 * overdue, due-in, choose and each tag.
 */
@Composable
private fun agendaRowContent(
    glyph: RowGlyph,
    paint: RowPaint,
    event: EventSeries,
    date: LocalDate,
    instance: EventInstance,
    colors: CalendarColors,
    inter: FontFamily,
    urgency: DeadlineUrgency?,
    dueIn: DueIn?,
    state: CalendarState,
    theme: ThemeColourTransformer.Theme,
    confirmingDelete: MutableState<Boolean>,
) {
    // The glyph slot is tinted with the event's stroke.
    Icon(
        painterResource(glyph.icon),
        contentDescription = glyph.label,
        modifier = Modifier.size(18.dp).layoutId(RowSlot.Glyph),
        tint = paint.stroke,
    )
    // The zone feeds whenLabel's clock-change handling.
    val clockZone = LocalClockZone.current
    Text(
        whenLabel(event, date, clockZone, instance.time),
        modifier = Modifier.layoutId(RowSlot.Time),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = inter,
        maxLines = 1,
    )
    // The title gets the search highlight and the strike for struck reminders.
    Text(
        text = composedEventName(
            event.title, event.qualifier, colors.text, searchedWordsIn(event.title),
        ),
        modifier = Modifier.layoutId(RowSlot.Title),
        color = colors.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        textDecoration = completedReminderDecoration(instance.isStruck),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    // The overdue chip and the due-in text cannot both appear, since dueIn is null when overdue.
    if (urgency == DeadlineUrgency.Overdue) OverdueChip(Modifier.layoutId(RowSlot.Chip))
    // The semantics override reads the short form, not the spoken one that WhenWithCountdown uses.
    if (dueIn != null) Text(
        "Due in ${dueIn.short}",
        modifier = Modifier.layoutId(RowSlot.Chip)
            .semantics { contentDescription = "Due in ${dueIn.short}" },
        color = colors.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        maxLines = 1,
    )
    // The CHOOSE chip appears when the event has an entry in copyConflicts.
    if (event.id in state.copyConflicts) ChooseChip(Modifier.layoutId(RowSlot.Chip).helpTopic("list.choose"))
    // Unlike the peek card, every tag except the placeholder is shown, with no limit of two.
    event.tags.filter { it.id != "no_tag" }.forEach {
        TagChip(it.name, it.colourForTheme(theme), Modifier.layoutId(RowSlot.Chip))
    }
    // Blank or missing locations emit no Place slot at all.
    val place = event.location?.displayText?.takeIf { it.isNotBlank() }
    if (place != null) {
        Row(
            modifier = Modifier.layoutId(RowSlot.Place),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                painterResource(Res.drawable.map_pin),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colors.faint,
            )
            Text(
                place,
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = inter,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // The Marks slot is always emitted, and may be empty.
    Row(
        modifier = Modifier.layoutId(RowSlot.Marks),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (event.repeatsMoreThanOnce) {
            Mark(Res.drawable.repeat, null, "Repeats")
        }
        // A single alert shows the mark without a count.
        if (!event.alerts.isEmpty()) {
            Mark(
                Res.drawable.alarm,
                // A single alert shows the mark alone; the count appears from two on.
                event.alerts.size.takeIf { it > 1 },
                "Alerts",
            )
        }
        if (event.innerEvents.isNotEmpty()) {
            Mark(Res.drawable.nested_squares, event.innerEvents.size, "Inner events")
        }
    }
    // Only owner-less events can be deleted from the list.
    val delete = instance.owner == null
    // The Box keeps the trailing slot 40 dp wide whether or not the row can delete.
    Box(
        modifier = Modifier.size(40.dp).layoutId(RowSlot.Trailing),
        contentAlignment = Alignment.Center,
    ) {
        // The ✕ sets the shared flag that AgendaRow watches, and AgendaRow then shows the
        // confirmation.
        if (delete) TextButton(
            onClick = { confirmingDelete.value = true },
            modifier = Modifier.helpTopic("list.delete"),
            contentPadding = PaddingValues(4.dp),
        ) {
            Text(
                "✕", color = colors.muted,
                fontSize = 16.sp, fontFamily = inter, maxLines = 1,
            )
        }
    }
}

/** The time label with its countdown, then the event's place with a pin.
 *  The place is omitted when it is missing or blank. */
@Composable
private fun FlowRowScope.CompactAgendaPlace(
    event: EventSeries, date: LocalDate, instance: EventInstance, dueIn: DueIn?,
    key: OccurrenceKey, colors: CalendarColors, inter: FontFamily,
) {
    // The zone is read before the label is built.
    val clockZone = LocalClockZone.current
    // The annotation owner is the occurrence key, so this instance's time and length parts are
    // registered under it.
    WhenWithCountdown(whenLabel(event, date, clockZone, instance.time), dueIn, annotationOwner = key)
    // The early return comes after the time label, so the time still shows when there is no place.
    val place = event.location?.displayText?.takeIf { it.isNotBlank() } ?: return
    Row(
        modifier = Modifier.annotationPart("place", key),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(Res.drawable.map_pin),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = colors.faint
        )
        Text(
            text = place, color = colors.muted, fontSize = 12.sp, fontFamily = inter,
            lineHeight = CompactMetaLineHeight, overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/** The event's tag chips, preceded by a choose chip when a choice is needed.
 *  Only the first tag takes an annotation. */
@Composable
private fun FlowRowScope.CompactAgendaTags(
    needsChoice: Boolean, tags: List<EventTag>, theme: ThemeColourTransformer.Theme,
    key: OccurrenceKey,
) {
    // The CHOOSE chip comes before the tags.
    if (needsChoice) ChooseChip(modifier = Modifier.helpTopic("list.choose"))
    // Only the first tag takes the "tag" annotation, so the help overlay marks the row once.
    tags.forEachIndexed { index, tag ->
        TagChip(tag.name, tag.colourForTheme(theme), compact = true,
            modifier = if (index == 0) Modifier.annotationPart("tag", key) else Modifier)
    }
}

@Composable
private fun RowScope.CompactCloseGlyph(colors: CalendarColors, inter: FontFamily) {
    // A faint "×" sized to sit inside the 32dp delete slot.
    Text("×", color = colors.faint, fontSize = 15.sp, fontFamily = inter)
}

@Composable
private fun RowScope.TimesCloseGlyph(colors: CalendarColors, inter: FontFamily) {
    // Same glyph and size as the compact card's close mark.
    Text("×", color = colors.faint, fontSize = 15.sp, fontFamily = inter)
}

@Composable
private fun FlowRowScope.TimesAgendaInstances(
    item: DayAgendaItem.Times, anyLeft: Boolean, next: EventInstance, now: LocalDateTime,
    onOpen: (EventInstance) -> Unit
) {
    // Chips follow the order of item.instances.
    item.instances.forEach { instance ->
        val isNext = anyLeft && instance.key == next.key
        val passed = instance.isPast(now)
        // The lambda is remembered per instance, so each chip keeps a stable click handler.
        val open = remember(onOpen, instance) { { onOpen(instance) } }
        TimeChip(instance, isNext, passed, open)
    }
}

/** Forgets the time parts [owner] put through [timeAnnotationsLayout]. */
private fun AnnotationParts.removeTextFrom(owner: Any) {
    // Removes the same two keys that timeAnnotations registers.
    remove(PartKey(owner, "times"))
    remove(PartKey(owner, "length"))
}

// Clears the owner's time annotations when the effect leaves composition.
@Composable
private fun timeAnnotationsEffect(parts: AnnotationParts, owner: Any) = DisposableEffect(parts, owner) {
    // Runs when parts or owner changes, and when the effect leaves composition.
    onDispose { parts.removeTextFrom(owner) }
}

@Composable
private fun timeAnnotationsLayout(
    parts: AnnotationParts,
    owner: Any,
    layout: MutableState<TextLayoutResult?>,
    split: Int,
    time: String
) = Modifier.onGloballyPositioned { position ->
    // Window-relative text geometry: the times run up to the split, the length follows
    // the separator after it.
    val result = layout.value ?: return@onGloballyPositioned
    // Rectangles are moved into window space using the text's window origin.
    val origin = position.positionInWindow()
    // A positive split ends the times at split; otherwise the whole string counts as times.
    // Example: a split of 11 covers characters 0 to 10, and the length starts at 11 + 3 = 14.
    val times = if (split > 0) split else time.length
    // An empty string registers nothing.
    if (times > 0) {
        parts.putText(owner, "times", result.span(0, times).translate(origin))
    }
    // The length part is registered only when a split was found.
    if (split > 0) {
        parts.putText(
            owner, "length", result.span(split + " – ".length, time.length).translate(origin)
        )
    }
}
