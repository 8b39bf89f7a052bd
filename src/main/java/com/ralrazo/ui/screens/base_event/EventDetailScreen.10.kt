/*
 * Renders the detail page for one occurrence of an event series: a date header, an optional
 * date-change chip, then one of three bodies. Timed events get start, end and duration boxes plus
 * a strip of that day's other timed occurrences, date spans get a span date section, and other
 * all-day events get a plain label. The displayed event flows in from EventDetailController as
 * Compose state, the edit state is read through the controller by delegation, and actions such as
 * save, delete, theme, rename and the rule or occurrence editors are forwarded back to it. When
 * the controller returns an invite copy, the page is read-only and save and delete go through that
 * copy instead.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.components.OutlineChip
import com.ralrazo.ui.new_event.SpanDateSection
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.otherClockFor
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.new_event.zoneTagFor
import kotlinx.datetime.LocalDate

/**
 * occurrence is the date being viewed; onDone closes the page, onOpenEditor is handed to the span
 * section, and onOpenEvent is used when another series is tapped in the day strip.
 */
@Composable
fun EventDetailView(
    controller: EventDetailController,
    occurrence: LocalDate,
    onDone: () -> Unit,
    onOpenEditor: () -> Unit,
    onOpenEvent: (EventSeries) -> Unit,
) {
    // Reading .value subscribes this composition, so each new displayEvent emission recomposes the
    // page.
    val event = controller.displayEvent.collectAsState().value

    // Themes only this occurrence; onDone is passed as the deselect callback and is also called
    // right after the request, so the page closes either way.
    fun themeOccurrenceEvent(id: String) {
        controller.themeOccurrenceEvent(
            themeId = id,
            occurrence = occurrence,
            onDeselect = onDone,
        )
        onDone()
    }

    // The edit state is read from the controller by property delegation; the time boxes, duration
    // box and recurrence checks below all read it.
    val editState by controller

    // Captured once and remembered, so a page left open past midnight keeps the date from when it
    // was first composed.
    val today = remember { today() }
    // Recomputed only when the occurrence or event changes; its startOverride, event and note feed
    // this occurrence's strip entry.
    val shown = remember(occurrence, event) { controller.shownAt(occurrence, event, today) }
    // An override from shownAt wins over the edited start time, so the strip places this event
    // where it is actually shown.
    val liveStart = shown.startOverride ?: editState.startTime
    // Keyed on liveStart too, so editing the start moves this event's draggable entry. Other
    // occurrences are excluded by eventId, so this series appears only once even with several
    // occurrences that day.
    val dayTimes = remember(occurrence, event, shown, liveStart) {
        // Every other event that day, plus this one at its live start time.
        controller.events.occurrencesOn(occurrence)
            .filter { it.key.eventId != event.id }
            .mapNotNull { (occ, e) ->
                val at = controller.shownAt(occ, e, today)
                // Other occurrences that day with no clock time are left off the strip.
                DayTimeEvent(time = at.time ?: return@mapNotNull null, emoji = EmojiDatabase.emojiFor(e), color = e.color, event = e, note = at.note)
            } + DayTimeEvent(
                time = liveStart,
                emoji = EmojiDatabase.emojiFor(shown.event),
                color = shown.event.color,
                draggable = true,
                event = shown.event,
                note = shown.note,
            )
    }

    val colors = LocalColors.current
    val bodyFont = LocalFontResolver.current.body

    // Checked throughout the page: it disables editing, reroutes save and delete, and makes every
    // time and duration tap do nothing.
    val inviteCopy = controller.inviteCopy(event)          // non-null => read-only invite view

    // These flags are remembered across recompositions and are only set to true by the taps below,
    // each of which requires inviteCopy to be null.
    var showStartTimePicker by remember { mutableStateOf(false) }
    var showEndTimePicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    var showDurationPicker by remember { mutableStateOf(false) }

    // The recurrence-scope callback opens the invite when there is one; otherwise it saves only
    // when the edit changes recurrence against the current event, so an unchanged edit does
    // nothing. Delete falls through the elvis to controller.requestDelete when the left side is
    // null, as it is with no invite. Renaming from the first character sets the title to that
    // single character and then opens the rename editor.
    ActionDetailLayout(
        title = event.title,
        editState = editState,
        event = event,
        currentUserAddress = controller.currentUserAddress,
        colors = colors,
        headerFont = LocalFontResolver.current.header,
        canEdit = inviteCopy == null,
        requestRecurrenceScope = { edit ->
            if (inviteCopy != null) inviteCopy.open()
            else if (edit.hasRecurrenceEdits(event)) controller.requestSave(edit)
        },
        requestDelete = { inviteCopy?.remove() ?: controller.requestDelete() },
        requestChangeTheme = { themeOccurrenceEvent(it) },
        ownerPadding = inviteCopy != null || editState.hasRecurrenceEdits(event),
        requestRule = controller::openRuleEditor,
        requestOccurrences = controller::openOccurrenceList,
        onRenameFirstCharacter = { character ->
            controller.rename(character.toString())
            controller.openRenameEditor()
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This occurrence: header over the occurrence's date.
            Column(
                helpTopic(Modifier, "page.occurrence"),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "THIS OCCURRENCE", color = colors.muted,
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp,
                    fontFamily = bodyFont,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    formatOccurrence(occurrence), color = colors.text,
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                )
            }
            // Hidden for date spans and invites.
            if (controller.canMoveDay && !event.kind.isDateSpan && inviteCopy == null) {
                Spacer(Modifier.height(12.dp))
                // Tapping only raises showDatePicker; the picker is driven by that flag.
                OutlineChip(
                    "Change Date", { showDatePicker = true },
                    anchorsPicker(helpTopic(Modifier, "page.change-date")),
                    Icons.Outlined.CalendarMonth,
                )
            }
            // Timed events: START+END, then the duration.
            if (!event.allDay) {
                Spacer(Modifier.height(20.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Read once here so both boxes and their period suffixes use the same 12- or
                    // 24-hour format.
                    val hour12 = LocalTimePickerClock.current.uses12Hour
                    // End is derived from start plus duration rather than stored, so the END box
                    // and its daysOffset follow any change to either.
                    val end = editState.startTime.plusDuration(editState.duration)
                    // Each clock is null when its anchor shows no other-zone time; a non-null
                    // clock carries a dayDifference against the shown day.
                    val startClock = otherClockFor(editState.startAnchorOf(event), editState.startTime)
                    val endClock = otherClockFor(editState.endAnchorOf(event), end.time)
                    // Both boxes reserve the day line when either clock lands on another day.
                    val reserveClock = listOfNotNull(startClock, endClock)
                        .any { it.dayDifference != 0 }
                    // The other-zone note is added to the help topic only when at least one clock
                    // exists; both boxes share this modifier.
                    val pairHelp = helpTopic(
                        Modifier, "page.start-end",
                        setOfNotNull(
                            if (startClock != null || endClock != null) "the time was set in another zone" else null,
                        ),
                    )
                    // START always passes a day offset of 0, and its zone tag is computed against
                    // the end anchor; the END box mirrors this with the anchors swapped.
                    TimeBox("START", formatClockDigits(editState.startTime, hour12), 0, Modifier.weight(1f).then(pairHelp), {
                        if (inviteCopy == null) showStartTimePicker = true
                    }, periodSuffixOrNull(editState.startTime, hour12), zoneTagFor(editState.startAnchorOf(event), editState.endAnchorOf(event)), startClock, reserveDayLine = reserveClock)
                    // END passes end.daysOffset, so a time carried past midnight by the duration
                    // is marked with the day it lands on.
                    TimeBox("END", formatClockDigits(end.time, hour12), end.daysOffset, Modifier.weight(1f).then(pairHelp), {
                        if (inviteCopy == null) showEndTimePicker = true
                    }, periodSuffixOrNull(end.time, hour12), zoneTagFor(editState.endAnchorOf(event), editState.startAnchorOf(event)), endClock, reserveDayLine = reserveClock)
                }
                Spacer(Modifier.height(12.dp))
                // Duration changes also go through a picker flag, which is again never set for
                // invites.
                DurationBox(editState.duration, helpTopic(Modifier, "page.duration"), {
                    if (inviteCopy == null) showDurationPicker = true
                })
                // An overridden anchor with no other-zone clock shown gets a note with its original time.
                val shownEnd = editState.startTime.plusDuration(editState.duration).time
                // shownEnd equals end.time above. Each anchor is checked against its own displayed
                // time, so start and end can each get a note on their own, and an anchor already
                // showing an other-zone clock gets none.
                editState.startAnchorOf(event).takeIf {
                    it.hasOverride && otherClockFor(it, editState.startTime) == null
                }?.let {
                    Spacer(Modifier.height(12.dp))
                    OriginalTimeNote(it)
                }
                editState.endAnchorOf(event).takeIf {
                    it.hasOverride && otherClockFor(it, shownEnd) == null
                }?.let {
                    Spacer(Modifier.height(12.dp))
                    OriginalTimeNote(it)
                }
                // Receives the list built above and also gets controller.shownAt and onOpenEvent
                // passed through.
                TodaysTimesStrip(
                    dayTimes,
                    controller.shownAt,
                    onOpenEvent,
                    helpTopic(
                        Modifier.padding(top = 16.dp),
                        "page.todays-times",
                    ),
                )
            } else if (event.kind.isDateSpan) {
                Spacer(Modifier.height(20.dp))
                // The end date is derived for this occurrence by spanEndDateFor, so each
                // occurrence of a recurring span shows its own range.
                SpanDateSection(
                    occurrence,
                    event.spanEndDateFor(occurrence),
                    onOpenEditor,
                )
            } else {
                // Reached only for all-day events that are not date spans; these show no times and
                // no day strip.
                Text(
                    "All-Day Event", color = colors.text, fontSize = 14.sp,
                    fontFamily = bodyFont, fontWeight = FontWeight.SemiBold,
                    fontStyle = FontStyle.Italic, modifier = Modifier.alpha(0.6f),
                )
            }
        }
    }
}
