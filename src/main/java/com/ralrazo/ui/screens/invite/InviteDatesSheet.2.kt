package com.ralrazo.ui.screens.invite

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.models.EventInstance
import com.ralrazo.models.units.Month
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.ui.components.calendar_preview.SharedCalendarActions
import com.ralrazo.ui.components.calendar_preview.SharedCalendarWeekdayHeader
import com.ralrazo.ui.components.calendar_preview.calendarSwipeModifier
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.screens.base_event.share.InviteSwitch

import kotlinx.datetime.LocalDate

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
    val c = localCalendarColors.current
    val bodyFamily = localBodyFontFamily.current
    val days = remember(event) { InviteDates.readerDays(event) }
    // Inverts the organiser-to-reader day map so a tapped reader day can be sent back as the
    // organiser's date; if two organiser days share one reader day, `toMap` keeps the last.
    val organiserDay = remember(days) { days.map { (organiser, reader) -> reader to organiser }.toMap() }
    // Keeps the order `readerDays` gives and drops duplicate reader days, so `first` below is the
    // first in that order, not the earliest by value.
    val all = remember(days) { days.values.toCollection(LinkedHashSet()) }
    var mode by remember { mutableStateOf(InviteDates.modeFor(answer)) }
    // Seeded once from the incoming answer; later changes to `answer` or `answerDates` don't reset
    // the taps.
    var tapped by remember {
        mutableStateOf(InviteDates.tappedFor(mode, answer, InviteDates.onReaderDays(event, answerDates), all))
    }
    // Opens on the first date from today on, else the first date at all, else today when the event
    // has no dates.
    val first = all.firstOrNull { it >= today } ?: all.firstOrNull() ?: today
    // `Month` takes a 1-based month number while `ordinal` is 0-based, so March (ordinal 2)
    // becomes 3.
    var month by remember { mutableStateOf(Month(first.month.ordinal + 1, first.year)) }
    // Stays off when there is no loader, even if `initialShowMine` asks for it.
    var showMine by remember { mutableStateOf(initialShowMine && eventsFor != null) }
    var mine by remember { mutableStateOf<Map<LocalDate, List<EventInstance>>>(emptyMap()) }
    // Reruns on each month change or toggle; turning the toggle off clears the loaded events.
    LaunchedEffect(month, showMine) {
        // Loads the reader's own events for the shown month; a failed load shows none.
        mine = if (showMine && eventsFor != null) runCatching { eventsFor(month) }.getOrDefault(emptyMap()) else emptyMap()
    }
    // A missing or all-blank organiser name falls back to a generic label.
    val name = event.organiserName?.trim()?.takeIf { it.isNotEmpty() } ?: "The organiser"
    // An unparseable horizon gives null, which hides the "aren't shown yet" note.
    val horizon = runCatching { LocalDate.parse(event.timing.horizonEnd) }.getOrNull()
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Text(
            if (mode == InviteDates.Mode.CantMake) {
                "Tap a date you can't make. Every date you don't tap, you're going. $name sees which."
            } else {
                "Tap a date you can come to. Every date you don't tap, you can't make it. $name sees which."
            },
            color = c.muted, fontSize = 13.sp, fontFamily = bodyFamily, lineHeight = 18.sp,
        )
        // The pill maps option index straight to `Mode.entries`, so the option labels must stay in
        // the enum's declaration order.
        Spacer(Modifier.height(12.dp))

        // Two settings: every date starts in one state and each tap flips it.
        SegmentedPill(
            options = listOf("Dates I Can't Make", "Dates I'm Coming To"),
            selected = mode.ordinal,
            onSelected = { index ->
                val next = InviteDates.Mode.entries[index]
                tapped = when {
                    // Going from `AndUncertain` to `CantMake` drops the days `InviteDates.shadow`
                    // returns for the current taps and keeps the rest as they are.
                    mode == InviteDates.Mode.AndUncertain && next == InviteDates.Mode.CantMake ->
                        tapped.toMutableSet().apply { removeAll(InviteDates.shadow(all, tapped)) }
                    // The reverse switch keeps every tap unchanged; any other switch goes through
                    // `InviteDates.switched`.
                    next == InviteDates.Mode.AndUncertain && mode == InviteDates.Mode.CantMake -> tapped
                    else -> InviteDates.switched(tapped, mode, next, all)
                }
                mode = next
            },
        )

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
                InviteSwitch(checked = showMine, onCheckedChange = { showMine = it })
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MonthArrow("\u2039", "Previous month") { month = month.previous() }
            Text(month.title(), Modifier.weight(1f), color = c.text, fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = localHeaderFontFamily.current,
                textAlign = TextAlign.Center)
            MonthArrow("\u203a", "Next month") { month = month.next() }
        }
        Spacer(Modifier.height(8.dp))
        SharedCalendarWeekdayHeader(c)
        // A reader-day tap toggles that day in or out of `tapped`; `mine` is passed as null while
        // the toggle is off.
        MonthGrid(
            month = month,
            all = all,
            tapped = tapped,
            mode = mode,
            eventColour = eventColour,
            today = today,
            mine = if (showMine) mine else null,
            onEventTap = { instance -> onEventsChanged(event, instance) },
            onReaderTap = { day -> tapped = if (day in tapped) tapped - day else tapped + day },
            modifier = calendarSwipeModifier(
                modifier = Modifier,
                onSwipePrevious = { month = month.previous() },
                onSwipeNext = { month = month.next() },
            ),
        )
        // Shown only once the shown month runs past the horizon.
        if (horizon != null && month.lastDay() > horizon) {
            Text(
                "Dates after ${InviteWords.longDate(horizon)} aren't shown yet. " +
                    "They follow your main answer.",
                Modifier.padding(top = 8.dp), color = c.muted, fontSize = 12.sp,
                fontFamily = bodyFamily,
            )
        }
        Spacer(Modifier.height(12.dp))
        Legend(mode, eventColour)
        Spacer(Modifier.height(14.dp))
        // Cancel drops every tap; Continue turns the current taps into an answer and organiser
        // dates.
        SharedCalendarActions(
            colors = c,
            saveLabel = "Continue",
            onCancel = onBack,
            onSave = { onDone(InviteDates.answerFor(all, tapped, mode), InviteDates.eventDatesFor(all, tapped, mode, organiserDay)) },
        )
        Spacer(Modifier.height(12.dp))
    }
}
