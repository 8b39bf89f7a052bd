package com.ralrazo.nl.draft

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.helper.IdGenerator
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.isPointInTime
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.new_event.ConvertedTime
import com.ralrazo.ui.new_event.DateChoice
import com.ralrazo.ui.new_event.DateQuestion
import com.ralrazo.ui.new_event.DateReading
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.SaidTime
import com.ralrazo.ui.new_event.TimeZoneChoice
import com.ralrazo.ui.new_event.TimeZoneQuestion
import com.ralrazo.ui.new_event.convertedTo
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.new_event.longDate

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone

/**
 * Turns the model's structured JSON into a new-event form draft, noting in
 * [caveats] whatever it couldn't use as it was said.
 */
internal class DraftBuild(
    private val item: CalendarItemJson,
    private val today: LocalDate,
    private val zone: TimeZone,
    private val ids: IdGenerator,
    private val caveats: MutableList<String>,
) {
    /** The cheap checks run more than once, so they're done once each. */
    private val saidTime: SaidTime? by lazy {
        // An unreadable clock, like a missing one, leaves no said time at all and adds no caveat.
        val clock = item.originalTime?.takeIf { it.isNotBlank() }
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return@lazy null
        // Without the zone as it was said, there is nothing to convert or to ask about later.
        val zoneSaid = item.originalZoneSaid?.trim()?.takeIf { it.isNotEmpty() } ?: return@lazy null
        SaidTime(
            clock,
            item.originalEndTime?.takeIf { it.isNotBlank() }
                ?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
            item.originalDate,
            item.originalTimeZone?.trim()?.takeIf { it.isNotEmpty() },
            zoneSaid,
        )
    }
    private val zoneQuestion: TimeZoneQuestion? by lazy {
        // A time given outright leaves nothing to ask about the zone.
        if (!item.time.isNullOrBlank()) return@lazy null
        // Choices with a blank label or zone are dropped before the question is built. If of()
        // returns null, there is no question and no caveat.
        val said = item.timeZoneChoices ?: return@lazy null
        val choices = said.choices
            .map { TimeZoneChoice(it.label.trim(), it.zone.trim()) }
            .filter { it.label.isNotEmpty() && it.zone.isNotEmpty() }
        val question = TimeZoneQuestion.of(said.said.trim(), choices) ?: return@lazy null
        caveats.add(
            "“${question.said}” could be ${question.choices.joinToString(", ") { it.label }}, " +
                "so the time is blank until you say which.",
        )
        question
    }
    private val translated: ConvertedTime? by lazy {
        if (!item.time.isNullOrBlank()) return@lazy null
        val said = saidTime ?: return@lazy null
        // Only the spoken zone is known, so there is no zone to convert from.
        if (said.zone == null) return@lazy null
        if (said.date == null) {
            caveats.add("I'll work out the time here from ${formatClock(said.time)} ${said.zoneSaid} once the date is set.")
            return@lazy null
        }
        // A null from the conversion is reported as a zone it doesn't know.
        said.convertedTo(zone, null) ?: run {
            caveats.add("I don't know the zone “${said.zone}”, so the time is blank.")
            null
        }
    }
    /**
     * Each lazy value adds its caveat at most once, however often it is read. Caveats therefore
     * appear in the order these values are first read, which form() and its helpers decide.
     */
    private val question by lazy { dateQuestion() }
    /** The offered start-date choices whose meaning this build can read. */
    private val readableChoices by lazy {
        // Choices whose meaning can't be read are dropped, so this can be empty even when choices
        // were given.
        item.startDateChoices?.choices.orEmpty().mapNotNull { choice ->
            readingOf(choice.meaning)?.let { DateChoice(it, choice.date) }
        }
    }

    fun form(): NewEventFormState {
        // The rule is checked before anything else, so its caveats come first.
        val rule = RuleField.checked(item.dslRule, caveats)
        val dates = DraftDates.of(
            rule = rule,
            // A date given beats anything worked out; then the converted time's date,
            // the question's first choice, and finally any choice that could be read.
            said = item.startDate
                ?: translated?.date
                ?: question?.choices?.first()?.date
                ?: readableChoices.firstOrNull()?.date,
            today = today,
            caveats = caveats,
        )
        // Timing is settled only after the dates, because the pattern can drop the start time and
        // the start date feeds the settling.
        val timing = settleTiming(item.kind, saidTiming(dates.pattern), dates.startDate, caveats)
        val withinTheDay = RuleField.stepWithinDayMinutes(dates.pattern)
        val alerts = DraftAlertBuilder(ids, caveats).build(item.kind, item.alerts, timing, withinTheDay)
        // The alert builder may move the time. Its time replaces the settled one, and the hours
        // marked as stated follow it.
        return formState(dates, timing.copy(time = alerts.time), alerts)
    }

    // region Timing

    /**
     * The time of day, the length, and the all_day flag the model gave - or
     * whatever follows from the converted time and the end time when it gave
     * only those.
     */
    private fun saidTiming(pattern: String): SaidTiming {
        // A time given outright wins. The converted time is only ever non-null when no time was
        // given.
        val start = item.time?.takeIf { it.isNotBlank() }?.let { readTimeField(it, caveats) } ?: translated?.time
        // The length from the end time is worked out from the start before the rule may drop it,
        // so it survives the drop.
        val effectiveStart = timeUnlessTheRuleSaysIt(pattern, start)
        val duration = item.durationMinutes?.takeIf { it > 0 }
            ?: translated?.durationMinutes
            ?: durationFromEnd(start)
        // With no all_day flag, a time still pending counts as not all-day.
        val allDay = item.allDay ?: if (timeIsPending) false else null
        return SaidTiming(effectiveStart, duration, allDay, item.spanEndDate)
    }

    /** Whether the time of day still waits on the zone question or on the date. */
    private val timeIsPending: Boolean
        get() = item.time.isNullOrBlank() && saidTime != null &&
            (zoneQuestion != null || saidTime?.awaitsDate == true)

    /**
     * The said time as the form holds it: marked as applied once it has been
     * converted or a time was given outright.
     */
    private fun saidTimeForForm(): SaidTime? {
        val said = saidTime ?: return null
        // With nothing converted and no time given, the said time is kept as it came.
        if (translated == null && item.time.isNullOrBlank()) return said
        return said.copy(applied = true)
    }

    /** A start time is dropped when the rule carries its own times. */
    private fun timeUnlessTheRuleSaysIt(pattern: String, start: LocalTime?): LocalTime? =
        if (start != null && RuleField.suppliesItsOwnTimes(pattern)) {
            caveats.add("The repeat already says what times it runs at, so I left out ${formatClock(start)}.")
            null
        } else {
            start
        }

    /**
     * The length worked out from the two ends of the span. An end before the
     * start, or one marked as the next day, runs past midnight.
     */
    private fun durationFromEnd(start: LocalTime?): Int? {
        if (start == null) return null
        val end = item.endTime?.takeIf { it.isNotBlank() }
            ?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
            ?: return null
        // Example: 22:00 to 01:00 gives 60 - 1320 = -1260, and adding 1440 makes 180 minutes. An
        // end marked as the next day is pushed on a day even when it falls after the start, so
        // 09:00 to 10:00 gives 1500.
        val minutes = (end.hour * 60 + end.minute) - (start.hour * 60 + start.minute)
        val pastMidnight = item.endsNextDay == true || minutes < 0
        val length = if (pastMidnight) minutes + 24 * 60 else minutes
        // Equal times give 0, which is dropped unless the end is marked as the next day, in which
        // case they give a full 1440.
        return length.takeIf { it > 0 }
    }

    /**
     * The anchor the form is born with. Counting from completion is kept only for
     * a repeating kind that can anchor to completion; anything else keeps to its
     * schedule, with a caveat.
     */
    private fun anchor(pattern: String): RecurrenceAnchor =
        when {
            // Only an explicit OnSchedule is kept as it is. Any other value, including none,
            // becomes completion-anchored whenever the kind allows it and there is a pattern.
            item.recurrenceAnchor == RecurrenceAnchor.OnSchedule -> RecurrenceAnchor.OnSchedule
            item.kind.canAnchorToCompletion && pattern.isNotBlank() -> RecurrenceAnchor.AfterCompletion
            else -> {
                caveats.add(
                    "Only a repeating reminder or deadline can count from when you last did it, " +
                        "so this keeps to its schedule.",
                )
                RecurrenceAnchor.OnSchedule
            }
        }

    // endregion

    // region Form

    /** The form itself: the dates decided, the timing and alerts overlaid on a blank form. */
    private fun formState(
        dates: DraftDates,
        timing: DraftTiming,
        alerts: DraftAlerts,
    ): NewEventFormState {
        // The form's own starting point; everything below overlays what the model said.
        val blank = NewEventFormState(startDate = dates.startDate)
        // Missing values fall back to the blank form's defaults, and the end time is always worked
        // out from whatever start and length result.
        val startTime = timing.time ?: blank.startTime
        val duration = durationFor(timing) ?: blank.duration
        return colourOn(
            blank.copy(
                title = item.title?.trim().orEmpty(),
                description = item.notes?.takeIf { it.isNotBlank() },
                startTime = startTime,
                endTime = startTime.plusDuration(duration).time,
                statedHours = statedHours(timing),
                seededAlerts = if (alerts.seeded) alerts.alerts.toList() else emptyList(),
                isNewItem = true,
                endDate = dates.endDate,
                spanEndDate = timing.spanEndDate,
                whenMode = dates.whenMode,
                duration = duration,
                manualOverridesDsl = dates.manual,
                parsedDslRule = dates.pattern,
                showParsedResult = dates.pattern.isNotBlank(),
                startDateQuestion = question,
                // The time the zone question is waiting for, kept so the question
                // has something to add to once you've answered.
                saidTime = saidTimeForForm(),
                timeZoneQuestion = zoneQuestion,
                alarmNotifications = alerts.alerts,
                allDay = timing.allDay,
                occurrenceLimit = dates.occurrenceLimit,
                location = item.location?.takeIf { it.isNotBlank() }?.let { Location(it.trim()) },
                kind = item.kind,
                recurrenceAnchor = anchor(dates.pattern),
                reminderAlertType = alerts.reminderType,
            ),
        )
    }

    /** The date question, when the start date was given only as choices. */
    private fun dateQuestion(): DateQuestion? {
        // A date given is an answer, not a choice.
        if (item.startDate != null) return null
        val given = item.startDateChoices ?: return null
        // A null here means no question is asked and no caveat is added.
        val question = DateQuestion.of(given.said.trim(), readableChoices) ?: return null
        val among = question.choices.joinToString(" or ") { it.longDate() }
        caveats.add("“${question.said}” could be $among. I've used the first; say which if that's wrong.")
        return question
    }

    // endregion

    // region Small reads

    private fun readingOf(meaning: String): DateReading? =
        when (meaning.trim().lowercase()) {
            "next_occurrence" -> DateReading.NextOccurrence
            "next_week" -> DateReading.NextWeek
            else -> null
        }

    /**
     * What occupies the form's slot. Point-in-time events get a zero-length
     * window; all-day events and unknown lengths get none.
     */
    private fun durationFor(timing: DraftTiming): Duration? =
        when {
            // This check comes first, so a point-in-time kind gets a zero length even when it is
            // all-day.
            item.kind.isPointInTime -> Duration(minutes = 0)  // a marker; nothing here was measured
            timing.allDay -> null
            else -> timing.durationMinutes?.let { Duration(minutes = it) }
        }

    /**
     * The hours worth marking as stated: the start when a time was given or the
     * event is all-day, and the length when it was given, the event is all-day,
     * or it is a point in time.
     */
    private fun statedHours(timing: DraftTiming) = buildSet {
        // The time here is the one the alert builder returned, not the one settled from the model.
        if (timing.time != null || timing.allDay) add(HourField.Start)
        if (timing.durationMinutes != null || timing.allDay || item.kind.isPointInTime) {
            add(HourField.Duration)
        }
    }

    /** Applies the model's colour as a pick; an unusable colour is passed over with a caveat. */
    private fun colourOn(form: NewEventFormState): NewEventFormState {
        val said = item.colour?.takeIf { it.isNotBlank() } ?: return form
        return when (val colour = Colour.fromHex(said)) {
            // The form is returned unchanged.
            null -> { caveats.add("""I couldn't use the colour "$said"."""); form }
            else -> form.copy(eventColour = colour, colourPickedByUser = true)
        }
    }

    // endregion
}
