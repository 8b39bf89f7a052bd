/*
 * Shows an invite's proposed dates on a month calendar so the reader can mark which they can or
 * can't attend, then returns an answer with the chosen dates. InviteDatesSheet puts
 * InviteDatesPicker inside a bottom sheet. The picker holds the mode, the tapped set and the shown
 * month as Compose state and passes them down to MonthGrid and DayCell for drawing; taps come back
 * up through toggleTapped. A tap means the opposite thing in each mode, so onModeSelected recasts
 * the tapped set whenever the mode changes, and DayCell and Legend read the same mode to choose
 * matching looks. On Continue, finishAnswer turns mode and taps into an answer plus ISO dates and
 * maps reader days back to organiser days.
 */
package com.ralrazo.ui.screens.invite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.ui.components.calendar_preview.SharedCalendarActions
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.screens.base_event.share.InviteSwitch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.Role
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import androidx.compose.foundation.layout.Arrangement
import com.ralrazo.ui.components.calendar_preview.buildCalendarGridCells
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.util.readableOn
import com.ralrazo.ui.colours.asComposeColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import java.util.LinkedHashSet
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp

// ── Dates chooser sheet — wraps the invite date picker ──

@Composable
fun InviteDatesSheet(
    event: PublishedEvent,
    answer: String?,
    answerDates: List<String>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (suspend (Month) -> Map<LocalDate, List<EventInstance>>)?,
    onDismiss: () -> Unit,
    onDone: (String, List<String>) -> Unit,
) {
    // Dismissing or Cancel calls only onDismiss; Continue sends the chosen dates through onDone.
    AppBottomSheet(title = "Which Dates?", onDismiss = onDismiss) {
        // The sheet's onDone takes a non-null answer, so inviteDatesSheetContent adapts the
        // picker's nullable callback to it.
        inviteDatesSheetContent(event, answer, answerDates, eventColour, today, eventsFor, onDismiss, onDone)
    }
}

/**
 * The invite date picker: the reader taps the event's dates they can or can't
 * make, month by month, optionally next to their own events for the shown month.
 */
@Composable
fun InviteDatesPicker(
    event: PublishedEvent,
    answer: String?,
    answerDates: List<String>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (suspend (Month) -> Map<LocalDate, List<EventInstance>>)?,
    onBack: () -> Unit,
    onDone: (answer: String?, eventDates: List<String>) -> Unit,
    initialShowMine: Boolean = false,
) {
    // Colours and fonts come from composition locals, so the picker follows whatever theme
    // encloses it.
    val c = localCalendarColors.current
    val bodyFamily = localBodyFontFamily.current
    // The reader days are recomputed only when a different event is passed in.
    val days = remember(event) { InviteDates.readerDays(event) }
    // This reverses the day map so a reader's day can be turned back into the organiser's day when
    // answering; if two organiser days share one reader day, toMap keeps the last one.
    val organiserDay = remember(days) { days.map { (organiser, reader) -> reader to organiser }.toMap() }
    // A LinkedHashSet keeps the order of readerDays and drops repeated reader days; the order
    // matters for picking the opening month below.
    val all = remember(days) { days.values.toCollection(LinkedHashSet()) }
    // The mode and the tapped set are remembered without keys, so they take only the first answer
    // and answerDates they see; later values passed in do not reset what the reader has tapped.
    val modeState = remember { mutableStateOf(InviteDates.modeFor(answer)) }
    var mode by modeState
    val tappedState = remember {
        mutableStateOf(InviteDates.tappedFor(mode, answer, InviteDates.onReaderDays(event, answerDates), all))
    }
    var tapped by tappedState
    // The calendar opens on the first date in set order that is on or after today. If every date
    // is past, it opens on the first date; if there are no dates, it opens on today.
    val first = all.firstOrNull { it >= today } ?: all.firstOrNull() ?: today
    // Kotlin's Month ordinal is zero-based, so a date in March (ordinal 2) opens Month(3, year).
    var month by remember { mutableStateOf(Month(first.month.ordinal + 1, first.year)) }
    // The toggle can start on only when there is a loader to fetch the reader's events.
    var showMine by remember { mutableStateOf(initialShowMine && eventsFor != null) }
    var mine by remember { mutableStateOf<Map<LocalDate, List<EventInstance>>>(emptyMap()) }
    // The effect is keyed on month and showMine, so each page turn or toggle cancels the previous
    // load and starts a new one; turning the toggle off clears mine.
    LaunchedEffect(month, showMine) {
        // Loads the reader's own events for the shown month; a failed load shows none.
        mine = if (showMine && eventsFor != null) runCatching { eventsFor(month) }.getOrDefault(emptyMap()) else emptyMap()
    }
    // A missing or blank organiser name falls back to a generic subject for the hint text.
    val name = event.organiserName?.trim()?.takeIf { it.isNotEmpty() } ?: "The organiser"
    // A missing or unparsable horizonEnd leaves horizon null, which hides the horizon note.
    val horizon = runCatching { event.timing.horizonEnd?.let { LocalDate.parse(it) } }.getOrNull()
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        // The hint wording depends on the mode, because a tap marks "can't make" in one mode and
        // "coming" in the other.
        Text(
            if (mode == InviteDates.Mode.CantMake) {
                "Tap a date you can't make. Every date you don't tap, you're going. $name sees which."
            } else {
                "Tap a date you can come to. Every date you don't tap, you can't make it. $name sees which."
            },
            color = c.muted, fontSize = 13.sp, fontFamily = bodyFamily, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(12.dp))

        // Two settings: every date starts in one state and each tap flips it.
        SegmentedPill(
            options = listOf("Dates I Can't Make", "Dates I'm Coming To"),
            selectedIndex = mode.ordinal,
            onSelectionChange = { index -> onModeSelected(all, modeState, tappedState, index) },
        )

        // The "Show My Calendar" row is drawn only when a loader was passed in, which matches the
        // guard on showMine.
        if (eventsFor != null) {
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surface2)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Show My Calendar",
                        color = c.text, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFamily,
                    )
                    Text(
                        "Your other events, to spot a clash.",
                        color = c.muted, fontSize = 12.sp, fontFamily = bodyFamily,
                    )
                }
                // Flipping the switch changes a key of the LaunchedEffect above, which loads the
                // events or clears them.
                InviteSwitch(checked = showMine, onChange = { showMine = it })
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrows and the swipe gesture both move the month by one with no limit, so the
            // reader can page beyond the event's dates.
            MonthArrow("\u2039", "Previous month") { month = month.previous() }
            Text(month.title(), Modifier.weight(1f), color = c.text, fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = localHeaderFontFamily.current,
                textAlign = TextAlign.Center)
            MonthArrow("\u203a", "Next month") { month = month.next() }
        }
        Spacer(Modifier.height(8.dp))
        SharedCalendarWeekdayHeader(c)
        // mine is passed as null while the toggle is off. That makes every cell square; a non-null
        // map, even an empty one, makes the cells tall.
        MonthGrid(
            month = month,
            all = all,
            tapped = tapped,
            mode = mode,
            eventColour = eventColour,
            today = today,
            mine = if (showMine) mine else null,
            clashes = { instance -> clashesWith(event, instance) },
            onTap = { day -> tapped = toggleTapped(tapped, day) },
            modifier = Modifier.calendarSwipeModifier(
                onPreviousMonth = { month = month.previous() },
                onNextMonth = { month = month.next() },
            ),
        )
        // The note shows once the shown month runs past the horizon date, since no proposed dates
        // are listed beyond it.
        if (horizon != null && month.lastDay() > horizon) {
            Text(
                "Dates after ${InviteWords.longDate(horizon)} aren't shown yet. " +
                    "They follow your main answer.",
                Modifier.padding(top = 8.dp), color = c.muted, fontSize = 12.sp,
                fontFamily = bodyFamily,
            )
        }
        Spacer(Modifier.height(12.dp))
        // The legend gets the same mode and colour that DayCell uses, so its swatches match the
        // cells.
        Legend(mode, eventColour)
        Spacer(Modifier.height(14.dp))
        // Cancel calls onBack and never reports an answer; Continue reads mode and tapped as they
        // are at the time of the tap.
        SharedCalendarActions(
            colors = c,
            confirmLabel = "Continue",
            onDismiss = onBack,
            onConfirm = { finishAnswer(mode, tapped, all, organiserDay, onDone) },
        )
        Spacer(Modifier.height(12.dp))
    }
}

// Small rounded button that shows a symbol and reports taps through a callback.
@Composable
private fun MonthArrow(symbol: String, label: String, onClick: () -> Unit) {
    // This reads the uppercase LocalCalendarColors local rather than the picker's
    // localCalendarColors.
    val colors = LocalCalendarColors.current
    // The label is given to the click action and to the a11y label as well, so screen readers
    // announce the symbol's purpose rather than the glyph itself.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
            .a11yLabel(label),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, color = colors.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

// Lays out the weeks and day cells of one month.
@Composable
private fun MonthGrid(
    month:       Month,
    all:         Set<LocalDate>,
    tapped:      Set<LocalDate>,
    mode:        InviteDates.Mode,
    eventColour: Color,
    today:       LocalDate,
    mine:        Map<LocalDate, List<EventInstance>>?,
    clashes:     (EventInstance) -> Boolean,
    onTap:       (LocalDate) -> Unit,
    modifier:    Modifier = Modifier
) {
    // Weeks with no day of this month are dropped.
    val cells = buildCalendarGridCells(month)
        .chunked(7)
        .filter { week -> week.any { it != null } }

    // Each week is a Row of seven weighted boxes, so every column gets the same width whatever the
    // cells hold.
    Column(
        modifier              = modifier,
        verticalArrangement   = Arrangement.spacedBy(4.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // The weeks come from buildCalendarGridCells split into sevens; weeks made entirely of
        // null padding cells were filtered out above.
        cells.forEach { week ->
            Row(
                modifier              = Modifier,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment     = Alignment.Top
            ) {
                week.forEach { day ->
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Null cells are padding before or after the month and stay as empty
                        // boxes, which keeps the weekday columns lined up.
                        if (day != null) {
                            // Grid cells hold only day numbers, so the date is rebuilt from the
                            // shown month's year and month.
                            val date = LocalDate(month.year, month.month, day)
                            DayCell(
                                date        = date,
                                isEventDate = date in all,
                                isTapped    = date in tapped,
                                mode        = mode,
                                eventColour = eventColour,
                                isToday     = date == today,
                                tall        = mine != null,
                                mine        = mine?.get(date),
                                clashes     = clashes,
                                onTap       = onTap
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One day in the invite calendar: the date number, up to two event chips,
 * a clash marker and a count of any further events.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    isEventDate: Boolean,
    isTapped: Boolean,
    mode: InviteDates.Mode,
    eventColour: Color,
    isToday: Boolean,
    tall: Boolean,
    mine: List<EventInstance>?,
    clashes: (EventInstance) -> Boolean,
    onTap: (LocalDate) -> Unit,
) {
    // Chips, text and the clash tag all take their colours from the calendar palette.
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current

    // In "can't make" mode a tap means not going; otherwise a tap means going.
    val going = isEventDate && (if (mode == InviteDates.Mode.CantMake) !isTapped else isTapped)
    val filled = isEventDate && mode == InviteDates.Mode.ComingTo && isTapped

    // The proposed dates carry a dashed ring at rest and a solid look once
    // they are going.
    val shape = RoundedCornerShape(9.dp)
    // Tall cells get a minimum height so the event chips fit; otherwise the
    // cell stays square.
    val base = Modifier
        .fillMaxWidth()
        .then(if (tall) Modifier.heightIn(min = 64.dp) else Modifier.aspectRatio(1f))
        .clip(shape)
    // Worked cases: in CantMake an untapped event date is going, so it gets the tint and solid
    // border; in ComingTo a tapped date is filled; any event date that is not going gets the
    // dashed ring; non-event dates get no ring.
    val ring = when {
        !isEventDate -> Modifier
        filled -> Modifier.background(eventColour)
        going -> Modifier
            .background(eventColour.copy(alpha = 0.18f))
            .border(2.dp, eventColour, shape)
        else -> Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), radius = 9.dp)
    }
    // Only proposed dates are clickable, so taps on other days never reach onTap.
    val tap = if (isEventDate) {
        val dateLabel = InviteWords.longDate(date)
        // The click lambda is remembered per date and onTap, so a new one is made only when either
        // of them changes.
        val onClick = remember(date, onTap) { { onTap(date) } }
        Modifier.clickable(
            // Say what a tap will do.
            onClickLabel =
                if (going) "Mark $dateLabel as can't make it"
                else "Mark $dateLabel as going",
            role = Role.Checkbox,
            onClick = onClick,
        )
    } else Modifier

    // The modifier order is size, clip, ring, click, then padding, so the ring and the ripple
    // follow the rounded shape and the padding sits inside them.
    Column(
        modifier = base.then(ring).then(tap).padding(
            horizontal = 2.dp,
            vertical = if (tall) 4.dp else 0.dp,
        ),
        verticalArrangement = if (tall) Arrangement.spacedBy(2.dp, Alignment.Top)
            else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A filled cell asks readableOn for a text colour that contrasts with the event colour;
        // otherwise going dates use the event colour and other proposed dates use the muted
        // colour.
        val dayColor = when {
            filled -> readableOn(Color.White, eventColour)
            going -> eventColour
            isEventDate -> colors.muted
            else -> colors.text.copy(alpha = 0.75f)
        }
        Text(
            text = date.day.toString(),
            color = dayColor,
            fontSize = 13.sp,
            fontWeight = if (isEventDate) FontWeight.Bold else FontWeight.Normal,
            fontFamily = body,
            // Crossed out ONLY while you are unavailable — the event date
            // always reads as a date.
            textDecoration = when {
                // The when stops at the first true branch, so if today is an event date the reader
                // can't make, the line-through wins over the underline.
                isEventDate && !going -> TextDecoration.LineThrough
                isToday -> TextDecoration.Underline
                else -> null
            },
        )
        // Up to two titled events per day, each drawn as a coloured chip.
        val days = (mine ?: emptyList())
            .filter { it.title.isNotBlank() }   // nothing to identify → draw nothing
            .take(2)
        // The chips come from the first two events with non-blank titles.
        for (e in days) {
            // Clashes are checked only on proposed dates, so events on other days never get
            // flagged.
            val clashing = isEventDate && clashes(e)
            // Events with an owner are drawn as outlined chips in the text colour; the rest are
            // filled with their own colour, and readableOn picks the title colour for that fill.
            val titleColor = when {
                e.owner != null -> colors.text
                else -> readableOn(Color.White, e.colourFor(colors.accent))
            }
            Text(
                text = e.title,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp))
                    .then(
                        if (e.owner != null)
                            Modifier.border(1.dp, colors.muted, RoundedCornerShape(4.dp))
                        else Modifier.background(e.colourFor(colors.accent))
                    )
                    .padding(horizontal = 2.dp),
                color = titleColor,
                fontSize = 8.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = body,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Only the day's first clashing event gets the CLASH tag.
            if (clashing && e == mine?.firstOrNull { isEventDate && clashes(it) }) {
                // The search for the first clashing event runs over the whole mine list, including
                // events with blank titles, so the tag shows only if that first match is one of
                // the drawn chips.
                Text(
                    text = "CLASH",
                    color = colors.danger,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                    letterSpacing = 0.4.sp,
                )
            }
        }
        // If there are more than two events, say how many are left over.
        val extra = (mine?.size ?: 0) - 2
        // extra counts from the full list, blank titles included. For example, five events give
        // "+3", and three events with one blank title show two chips and "+1".
        if (extra > 0) {
            Text(
                text = "+$extra",
                color = colors.muted,
                fontSize = 8.5.sp,
                fontFamily = body,
            )
        }
    }
}

/**
 * The event's light colour, or [fallback] if it can't be read.
 */
private fun EventInstance.colourFor(fallback: Color): Color =
    runCatching { asComposeColor(event.eventColour.lightColour) }.getOrElse { fallback }

/** A small rounded colour sample followed by its label. */
@Composable
private fun Swatch(look: Modifier, label: String) {
    // The swatch takes its look as a modifier so the legend can reuse the same backgrounds and
    // borders as the day cells.
    val colors = LocalCalendarColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The look is applied after the clip, so fills and borders follow the 4 dp corners.
        Box(Modifier.size(16.dp).clip(RoundedCornerShape(4.dp)).then(look))
        Spacer(Modifier.width(6.dp))
        Text(label, color = colors.text, fontSize = 12.sp, fontFamily = LocalBodyFontFamily.current)
    }
}

/**
 * This runs inside the sheet's content and only forwards arguments; Cancel becomes onDismiss.
 */
@Composable
private fun ColumnScope.inviteDatesSheetContent(
    event: PublishedEvent,
    answer: String?,
    answerDates: List<String>,
    eventColour: Color,
    today: LocalDate,
    eventsFor: (suspend (Month) -> Map<LocalDate, List<EventInstance>>)?,
    onDismiss: () -> Unit,
    onDone: (String, List<String>) -> Unit,
) {
    // The picker's callback type allows a null answer; only non-null answers reach the sheet's
    // onDone, so a null one leaves the sheet open.
    InviteDatesPicker(event, answer, answerDates, eventColour, today, eventsFor, onDismiss, onDone = { sent, dates ->
        sent?.let { onDone(it, dates) }
    })
}

/** Switching to another mode flips the tapped dates against all dates. */
private fun onModeSelected(
    all: LinkedHashSet<LocalDate>,
    modeState: MutableState<InviteDates.Mode>,
    tappedState: MutableState<Set<LocalDate>>,
    index: Int,
) {
    // The pill's labels map to Mode entries by position, the same order that selectedIndex uses
    // through mode.ordinal.
    val next = InviteDates.Mode.entries[index]
    // InviteDates.flip runs only on a real change of mode, so choosing the mode already selected
    // leaves the taps as they are.
    if (next != modeState.value) {
        tappedState.value = InviteDates.flip(tappedState.value, all)
    }
    // The mode is stored in every case, but it only matters when it differs from the current one.
    modeState.value = next
}

/**
 * This is passed to MonthGrid as the clashes lambda, so each day cell tests the reader's events
 * against this one event.
 */
private fun clashesWith(event: PublishedEvent, other: EventInstance): Boolean =
    InviteDates.clashes(event, other)

// Adds the date to the tapped set, or takes it out if it is already there.
private fun toggleTapped(tapped: Set<LocalDate>, date: LocalDate): Set<LocalDate> =
    if (date in tapped) tapped - date else tapped + date

// Builds the answer and hands it on, with each ISO date swapped for its organiserDay entry where it has one.
private fun finishAnswer(
    mode: InviteDates.Mode,
    tapped: Set<LocalDate>,
    all: LinkedHashSet<LocalDate>,
    organiserDay: Map<LocalDate, LocalDate>,
    onDone: (String, List<String>) -> Unit,
) {
    // answerFor turns the mode and taps into the answer to send and a list of ISO date strings.
    val (sendAnswer, dates) = InviteDates.answerFor(mode, tapped, all)
    // Each ISO string is parsed back to a LocalDate, so a non-ISO string would make parse throw.
    // Reader days found in organiserDay become the organiser's day and any others are kept
    // unchanged. The plain string sort puts ISO dates in date order.
    onDone(sendAnswer, dates.map { iso -> organiserDay[LocalDate.parse(iso)]?.toString() ?: iso }.sorted())
}

/**
 * Legend row under the invite dates, explaining the swatches for the current [mode].
 */
@Composable
private fun Legend(mode: InviteDates.Mode, eventColour: Color) {
    // The legend takes its colours and font from the same locals as the day cells.
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface2)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In CantMake the swatches copy DayCell's going ring and dashed ring; in ComingTo they
        // copy the solid fill and the dashed ring, so any change to DayCell's ring must be matched
        // here.
        if (mode == InviteDates.Mode.CantMake) {
            Swatch(
                Modifier
                    .background(eventColour.copy(alpha = 0.18f))
                    .border(2.dp, eventColour, RoundedCornerShape(4.dp)),
                "Going",
            )
            // The legend passes a 4 dp radius to match its swatch clip; DayCell passes 9 dp to
            // match its cell shape.
            Swatch(Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), 4.dp), "Can't make it")
        } else {
            Swatch(Modifier.background(eventColour), "Coming")
            Swatch(Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), 4.dp), "Not coming")
        }
        // The closing hint stays the same in both modes.
        Text("Tap a date to change it", color = c.muted, fontSize = 12.sp, fontFamily = body)
    }
}

/** A rounded border drawn as dashes rather than a solid line. */
private fun Modifier.dashedBorder(colour: Color, radius: Dp): Modifier = drawBehind {
  // The stroke is 2 dp wide, with 6 dp dashes and 4 dp gaps that start at phase zero.
  val stroke = Stroke(
    width = 2.dp.toPx(),
    pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()), 0f),
  )
  // The rectangle covers the whole drawing area, and the stroke is centred on its edge, so when an
  // earlier clip is in place only the inner half of the stroke shows.
  drawRoundRect(
    color = colour,
    cornerRadius = CornerRadius(radius.toPx(), radius.toPx()),
    style = stroke,
  )
}
