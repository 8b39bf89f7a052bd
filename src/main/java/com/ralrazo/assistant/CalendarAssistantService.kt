package com.ralrazo.assistant

import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventInstance

import kotlinx.datetime.LocalDate
import com.example.cal.RuleOutput
import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventEditor
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RepositoryEventWriter
import com.ralrazo.data.location.Location
import com.ralrazo.data.setOccurrenceCompleted
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.helper.IdGenerator
import com.ralrazo.helper.Uuid
import com.ralrazo.models.ALL_DAY_DURATION
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventSeries
import com.ralrazo.models.POINT_IN_TIME_DURATION
import com.ralrazo.models.canMoveDay
import com.ralrazo.models.deadlineDefaultAlerts
import com.ralrazo.models.emptyAlertSet
import com.ralrazo.models.intersects
import com.ralrazo.models.isBusy
import com.ralrazo.models.isCompletable
import com.ralrazo.models.listsAsAPeerVariant
import com.ralrazo.models.longestSpanDays
import com.ralrazo.models.movedTo
import com.ralrazo.models.reminderAlertSet
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.storedTiming
import com.ralrazo.models.time
import com.ralrazo.models.withHours
import com.ralrazo.nl.draft.KindDefaults
import com.ralrazo.search.EventSearch
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus

private const val MINUTES_IN_HOUR = 60
private const val MINUTES_IN_DAY = 24 * MINUTES_IN_HOUR

/**
 * Whether this occurrence may be disclosed: it is not a draft, not busy, and has no owner.
 */
internal fun EventInstance.isDisclosable(): Boolean {
    return !event.draft && !isBusy && owner == null
}

/**
 * Folds days and hours into minutes, so 1 day, 2 hours and 5 minutes gives 1565.
 */
internal val Duration.totalMinutes: Int
    get() = days * MINUTES_IN_DAY + hours * MINUTES_IN_HOUR + minutes

/**
 * Always whole minutes with an m suffix, so 1 hour 30 minutes gives "90m".
 */
internal val Duration.asRequestString: String
    get() = "${totalMinutes}m"

/**
 * Short description of what deleting with this scope does.
 */
internal fun DeleteScope.gloss(day: LocalDate): String = when (this) {
    DeleteScope.ThisOccurrence -> "just $day, reversible"
    DeleteScope.SeriesKeepingVariants -> "delete it but keep the versions"
    DeleteScope.WholeSeries -> "delete all of it"
    DeleteScope.Cancel -> "delete nothing"
}

/**
 * The assistant's way into the calendar: it creates, finds, edits and deletes events through the
 * [EventRepository] it is given.
 *
 * [idGenerator], [clock] and [search] are injectable so an application and its tests give stable
 * answers.
 */
class CalendarAssistantService(
    private val repository: EventRepository,
    private val idGenerator: IdGenerator = Uuid,
    private val search: EventSearch = EventSearch(),
    private val clock: Clock = Clock.System,
) {

    /**
     * The editor writes through this writer too, and moveOneOccurrence uses it directly for the
     * moved copy.
     */
    private val writer = RepositoryEventWriter(repository)

    /** How events are edited and deleted, shared by every call. */
    private val editor = EventEditor(writer, idGenerator)

    /**
     * Create an ordinary event.
     *
     * [repeatsNL] is free language ("every Tuesday morning"), translated into a rule that is stored
     * only once it is valid. An unusable repeat produces *no* rule rather than a wrong one, and a
     * caveat says so.
     */
    suspend fun createEvent(
        title: String,
        date: LocalDate,
        time: LocalTime? = null,
        durationMinutes: Int? = null,
        repeatsNL: String? = null,
        location: String? = null
    ): AssistantEventResult {
        val caveats = mutableListOf<String>()
        // A caller who supplied no time is asking for an all-day event, not a point in time.
        val timing = CalendarItemKind.Event.storedTiming(time ?: MIDNIGHT, time == null,
            Duration(minutes = durationMinutes ?: DEFAULT_EVENT_MINUTES))
        val saved = repository.addEvent(CreateEventRequest(
            id = idGenerator.generate(),
            title = title,
            time = timing.startTime,
            duration = timing.duration.asRequestString,
            date = date,
            dslRule = translateRepeat(repeatsNL, caveats),
            location = location?.let { Location(it) },
            allDay = timing.allDay
        ))
        return AssistantEventResult(saved.toAssistantEvent(date), caveats)
    }

    /**
     * Create a reminder. A missing alert type is resolved by [KindDefaults.reminderAlertType].
     */
    suspend fun createReminder(
        title: String,
        date: LocalDate,
        time: LocalTime,
        alertType: EventAlertType? = null,
        repeatsNL: String? = null
    ): AssistantEventResult {
        val caveats = mutableListOf<String>()
        // The alert type may be defaulted here, with a caveat added.
        val storedAlert = KindDefaults.reminderAlertType(alertType, caveats)
        val saved = repository.addEvent(CreateEventRequest(
            id = idGenerator.generate(),
            title = title,
            time = time,
            date = date,
            dslRule = translateRepeat(repeatsNL, caveats),
            alarmNotifications = reminderAlertSet(idGenerator.generate(), time, storedAlert) ?: emptyAlertSet(),
            kind = CalendarItemKind.Reminder
        ))
        return AssistantEventResult(saved.toAssistantEvent(date), caveats)
    }

    /**
     * Create a deadline. A missing due time is resolved by [KindDefaults.deadlineTime], and the
     * deadline gets its default alerts.
     */
    suspend fun createDeadline(
        title: String,
        date: LocalDate,
        time: LocalTime? = null,
        repeatsNL: String? = null
    ): AssistantEventResult {
        val caveats = mutableListOf<String>()
        // A missing due time is filled in here, and a caveat may be added to say so.
        val due = KindDefaults.deadlineTime(time, caveats)
        val timing = CalendarItemKind.Deadline.storedTiming(due, allDay = false,
            duration = POINT_IN_TIME_DURATION)
        val dsl = translateRepeat(repeatsNL, caveats)
        // Each default alert takes its own generated id.
        val seeded = deadlineDefaultAlerts { idGenerator.generate() }
        // A one-off deadline leaves out default alerts that would already have rung; a repeating one
        // keeps them all.
        val alerts = if (dsl.isBlank()) seeded.notPassed(date.atTime(timing.startTime), timing.duration) else seeded
        val saved = repository.addEvent(CreateEventRequest(
            id = idGenerator.generate(),
            title = title,
            time = timing.startTime,
            duration = timing.duration.asRequestString,
            date = date,
            dslRule = dsl,
            alarmNotifications = alerts,
            kind = CalendarItemKind.Deadline
        ))
        return AssistantEventResult(saved.toAssistantEvent(date), caveats)
    }

    /**
     * Create a time period — an all-day span.
     *
     * [lastDay] is inclusive. Left out, or given as [firstDay], it makes the period run just that day.
     */
    suspend fun createTimePeriod(
        title: String,
        firstDay: LocalDate,
        lastDay: LocalDate? = null,
        repeatsNL: String? = null
    ): AssistantEventResult {
        // This throws before any write. A last day equal to firstDay is stored as no end date.
        require(lastDay == null || lastDay >= firstDay) {
            "A time period cannot end on $lastDay, before it starts on $firstDay"
        }
        val caveats = mutableListOf<String>()
        val timing = CalendarItemKind.TimePeriod.storedTiming(MIDNIGHT, allDay = true,
            duration = ALL_DAY_DURATION)
        val saved = repository.addEvent(CreateEventRequest(
            id = idGenerator.generate(),
            title = title,
            time = timing.startTime,
            date = firstDay,
            spanEndDate = lastDay?.takeIf { it != firstDay },
            dslRule = translateRepeat(repeatsNL, caveats),
            duration = timing.duration.asRequestString,
            allDay = timing.allDay,
            kind = CalendarItemKind.TimePeriod
        ))
        return AssistantEventResult(saved.toAssistantEvent(firstDay), caveats)
    }

    /**
     * Edit an event. [occurrence] names the occurrence being edited, defaulting to the series' own
     * start. [scope] has to be given unless the event is a one-off.
     *
     * For a series that repeats within a day, [occurrenceTime] picks which of the day's occurrences
     * is meant (see [occurrenceAt]). Moving a single occurrence to another day writes that day's copy
     * of the series onto the new date and keeps the original day off the series.
     */
    suspend fun updateEvent(
        eventId: String,
        title: String? = null,
        date: LocalDate? = null,
        time: LocalTime? = null,
        durationMinutes: Int? = null,
        location: String? = null,
        occurrence: LocalDate? = null,
        scope: EditScope? = null,
        occurrenceTime: LocalTime? = null
    ): AssistantEventResult {
        val current = findSeries(eventId)
        // The assistant writes only the user's own events.
        if (current.ownerId != null) {
            // This is checked before any write, so a shared event is never partly changed.
            throw IllegalArgumentException(
                "'${current.title}' belongs to someone you share a calendar with, so it is read-only here")
        }
        val caveats = mutableListOf<String>()
        val resolvedScope = resolveScope(current, scope)
        // Cancel writes nothing and returns the event as it stood, at the requested occurrence or
        // the start date.
        if (resolvedScope == EditScope.Cancel) {
            caveats += "I've left \"${current.title}\" as it was."
            return AssistantEventResult(current.toAssistantEvent(occurrence ?: current.startDate), caveats)
        }

        val sourceDate = occurrence ?: current.startDate
        // A date equal to the occurrence's own day is not a move.
        val destination = date?.takeIf { it != sourceDate }
        // A one-occurrence request with a new day becomes an edit to every event when the series
        // itself can move to that day (see moveOneOccurrenceScope). Only otherwise is a single
        // occurrence moved.
        val applied = if (resolvedScope == EditScope.ThisInstance && destination != null) {
            moveOneOccurrenceScope(current, sourceDate, destination)
        } else {
            resolvedScope
        }
        // Only a single-occurrence edit needs the time check. Whole-series edits target the day
        // alone.
        val target = if (applied == EditScope.ThisInstance) {
            occurrenceAt(current, sourceDate, occurrenceTime, OccurrenceAction.Change)
        } else {
            RuleOutput(sourceDate)
        }
        val edited = current.withChanges(title, date, time, durationMinutes, location)
        val movesOneOccurrence = applied == EditScope.ThisInstance && destination != null
        when (applied) {
            EditScope.ThisInstance -> if (movesOneOccurrence) {
                // movesOneOccurrence is true only when destination is non-null.
                moveOneOccurrence(current, target, destination!!, edited)
            } else {
                editor.applyToSingleOccurrence(current, target, edited)
            }
            EditScope.EveryEvent -> editor.applyToWholeSeries(current, edited)
            // Cancel returned before any write.
            EditScope.Cancel -> error("handled above")
        }
        // The result is dated at the destination only when the date change really moves it there:
        // either the series itself can move to that day, or a single occurrence was moved.
        // Otherwise it stays at the source date.
        val shown = if (destination != null && (current.canMoveDay(sourceDate) || movesOneOccurrence)) destination else sourceDate
        // The caveat is added only for a series that repeats within a day, since only then does
        // the target carry a time.
        target.time?.let {
            caveats += "Changed only the $it occurrence on $sourceDate of \"${current.title}\"."
        }
        return AssistantEventResult(editedOccurrence(current, edited, target.copy(date = shown)), caveats)
    }

    /**
     * The event as it reads after an edit, at the day it now falls on. The edited occurrence's time
     * is kept only while the edit left the series' time alone.
     */
    private fun editedOccurrence(series: EventSeries, edited: EventSeries, at: RuleOutput): AssistantEvent {
        // A changed series time makes the occurrence's old time stale, so the tick is then
        // dropped.
        val tick = at.time?.takeIf { edited.time == series.time }
        return EventInstance(edited, at.date, tick = tick).toAssistantEvent()
    }

    /** A day the series itself can move to is a change to every event; otherwise only this one moves. */
    private fun moveOneOccurrenceScope(series: EventSeries, day: LocalDate, newDate: LocalDate): EditScope =
        if (series.canMoveDay(day)) EditScope.EveryEvent else EditScope.ThisInstance

    /**
     * Edits the occurrence, then moves the day's copy it produced onto [newDay] and keeps the copy's
     * original day off the series.
     */
    private fun moveOneOccurrence(series: EventSeries, target: RuleOutput, newDay: LocalDate, edited: EventSeries) {
        // This must run first: singleInstanceVariantFor reads back the day's copy that this call
        // writes. If no copy is found, the move stops with an error.
        editor.applyToSingleOccurrence(series, target, edited)
        val variant = editor.singleInstanceVariantFor(series, target)
            ?: error("the day's copy of ${series.title} for $target was not written")
        // The copy's rule is replaced by the new day, plus the occurrence's time when it has one.
        // This makes the copy a one-off on that day.
        val moved = variant.movedTo(newDay).copy(dslRule = RuleOutput(newDay, target.time).toString())
        writer.updateSeries(moved.id, moved)
        editor.keepMovedDayOffItsOccurrence(variant, moved)
    }

    /** One Tuesday moves; the rest do not — or, for a one-off, the only event there is. */
    private fun resolveScope(series: EventSeries, scope: EditScope?): EditScope {
        if (scope != null) {
            return scope
        }
        // A one-off has exactly one occurrence, so there is no scope for a caller to have meant.
        if (series.isOneOff()) {
            return EditScope.EveryEvent
        }
        throw AmbiguousEditScopeException(series.title)
    }

    /** A one-off stores no rule, or its own start date as the rule. */
    private fun EventSeries.isOneOff(): Boolean {
        // Blank, or exactly the ISO text of startDate, as written by withChanges when a one-off's
        // date moves.
        return dslRule.isBlank() || dslRule == startDate.toString()
    }

    /**
     * The changes this call asks for. A one-off stores its date in the rule, so moving its date
     * moves the rule with it.
     */
    private fun EventSeries.withChanges(
        title: String?,
        date: LocalDate?,
        time: LocalTime?,
        durationMinutes: Int?,
        location: String?
    ): EventSeries {
        // The rule follows a date change only when it equals the old start date, i.e. a one-off. A
        // repeating rule is left as it is, and only startDate changes.
        return copy(
            title = title ?: this.title,
            startDate = date ?: startDate,
            dslRule = if (date != null && dslRule == startDate.toString()) date.toString() else dslRule,
            location = location?.let { Location(it) } ?: this.location
        ).withHours(
            time ?: this.time,
            durationMinutes?.let { Duration(minutes = it) } ?: duration)
    }

    /**
     * Find events in a date range, at most [limit] of them (capped at [MAX_LIMIT]).
     *
     * The window is widened backwards by the longest span any series covers, because an occurrence
     * is listed on the day it *starts*, not on every day it covers; the result is then filtered to
     * the caller's own range.
     */
    suspend fun findEvents(
        from: LocalDate,
        to: LocalDate,
        query: String? = null,
        limit: Int = DEFAULT_LIMIT
    ): List<AssistantEvent> {
        // Widen the window backwards by the longest span any series covers. For example, with a
        // longest span of 3 days, fetching starts 3 days before [from]. An occurrence that starts
        // then and still covers [from] is fetched, and intersects keeps it.
        val extendBackwardDays = repository.getAllRawEvents().longestSpanDays()
        val windowStart = from.minus(extendBackwardDays, DateTimeUnit.DAY)
        val candidates = repository
            .getEvents(windowStart, to)
            .values
            .flatten()
            .filter { it.isDisclosable() && it.intersects(from, to) }
            // The same occurrence can be produced more than once; keep one per key.
            .distinctBy { it.key }
        // Out-of-range limits are clamped, not rejected: 0 or a negative limit returns at most 1
        // event, and 200 returns at most 50.
        return search.search(candidates, query, limit.coerceIn(1, MAX_LIMIT)).map { it.instance.toAssistantEvent() }
    }

    /**
     * Fetch one event. [occurrence] selects which date of a recurrence; it defaults to the event's
     * own first occurrence. If nothing is produced on that date the stored definition is returned.
     */
    suspend fun getEvent(eventId: String, occurrence: LocalDate? = null): AssistantEvent {
        val series = findSeries(eventId)
        val occurrenceDate = occurrence ?: series.startDate
        // Only an occurrence of this event on exactly that date matches. Failing that, the stored
        // series is shown dated at [occurrence], even if the rule produces nothing there.
        return repository.getEvents(occurrenceDate, occurrenceDate).values.flatten()
            .firstOrNull { it.id == eventId && it.occurrenceDate == occurrenceDate }
            ?.toAssistantEvent()
            ?: series.toAssistantEvent(occurrenceDate)
    }

    /**
     * Delete an event — under a scope the assistant has to be TOLD.
     *
     * A call without [scope] deletes nothing: it throws [UnconfirmedDeleteException] with the scopes
     * on offer and text saying what would be deleted and what goes with it. The call is made again
     * with the scope the user chose.
     */
    suspend fun deleteEvent(
        eventId: String,
        occurrence: LocalDate? = null,
        scope: DeleteScope? = null,
        occurrenceTime: LocalTime? = null
    ): AssistantEventResult {
        val event = findSeries(eventId)
        // The assistant writes only the user's own events.
        if (event.ownerId != null) {
            throw IllegalArgumentException(
                "'${event.title}' belongs to someone you share a calendar with, so it is read-only here")
        }
        val deletedOn = occurrence ?: event.startDate
        // Measured before anything is deleted.
        val collateral = collateralOf(event)
        val offered = offeredScopes(event, collateral)

        // Without a scope this throws before any write, so the first call only gathers the user's
        // choice.
        if (scope == null) {
            throw UnconfirmedDeleteException(
                event.title,
                offered,
                confirmationRequest(event, deletedOn, collateral, offered)
            )
        }
        // ThisOccurrence on an event that does not repeat becomes WholeSeries, so deleting its one
        // occurrence removes the series.
        val narrowed = narrowedScope(event, scope)

        // For a series that repeats within a day, the occurrence's time is validated before anything
        // is written.
        val removed = if (narrowed == DeleteScope.ThisOccurrence) {
            // A missing or unknown time throws here, before any write.
            occurrenceAt(event, deletedOn, occurrenceTime, OccurrenceAction.Delete)
        } else {
            RuleOutput(deletedOn)
        }
        // Built before it is deleted.
        val deletedInstance = EventInstance(event, deletedOn, tick = removed.time).toAssistantEvent()

        val caveats = mutableListOf<String>()
        when (narrowed) {
            DeleteScope.Cancel -> // As with a cancelled update: said, and no write at all has been made.
                caveats += "I've left \"${event.title}\" where it was."
            DeleteScope.ThisOccurrence -> {
                editor.deleteOccurrence(event, removed)
                // Alerts are re-armed only in this branch.
                repository.rearmAlerts()
                caveats += removedOccurrenceCaveat(event, removed)
            }
            DeleteScope.SeriesKeepingVariants -> {
                editor.deleteSeriesKeepingVariants(event)
                // The count comes from the collateral measured before deletion.
                caveats += "Deleted \"${event.title}\". ${collateral.variants.size} " +
                    "version(s) of it are now events in their own right."
            }
            DeleteScope.WholeSeries -> {
                editor.deleteWholeSeries(event)
                caveats += "Deleted \"${event.title}\"${alsoWentPhrase(collateral)}."
            }
        }
        return AssistantEventResult(deletedInstance, caveats)
    }

    /** What deleting the series takes with it: its peer variants and its inner events, by title. */
    private fun collateralOf(series: EventSeries) = DeleteCollateral(
        variants = series.variantEvents.filter { it.relation.listsAsAPeerVariant }.map { it.title.ifBlank { "Untitled" } }.sorted(),
        innerEvents = series.innerEvents.map { it.title.ifBlank { "Untitled" } }.sorted()
    )

    /** The scopes this event can be deleted by, in the order they are offered. */
    private fun offeredScopes(event: EventSeries, collateral: DeleteCollateral) = buildList {
        // ThisOccurrence is offered only for a repeating event, and SeriesKeepingVariants only
        // when there are variants. WholeSeries and Cancel are always offered, with Cancel last.
        if (event.repeatsMoreThanOnce) add(DeleteScope.ThisOccurrence)
        // Only when there are variants to keep.
        if (collateral.variants.isNotEmpty()) add(DeleteScope.SeriesKeepingVariants)
        add(DeleteScope.WholeSeries)
        add(DeleteScope.Cancel)
    }

    /** A single occurrence of an event that happens only once is the whole series. */
    private fun narrowedScope(series: EventSeries, scope: DeleteScope): DeleteScope =
        if (scope == DeleteScope.ThisOccurrence && !series.repeatsMoreThanOnce) DeleteScope.WholeSeries else scope

    /**
     * The occurrence on [day] an edit or delete applies to. A series that repeats within a day needs
     * [time], and it must be one of that day's occurrences.
     */
    private suspend fun occurrenceAt(
        series: EventSeries,
        day: LocalDate,
        time: LocalTime?,
        action: OccurrenceAction
    ): RuleOutput {
        // A series that repeats at most once a day is identified by the day alone, and a passed
        // time is ignored.
        if (!series.repeatsWithinDay) {
            return RuleOutput(day)
        }
        if (time == null) {
            throw OccurrenceTimeRequiredException(series.title, day, action)
        }
        // A day with no entry counts as having no occurrences, so any time given is rejected
        // below.
        val ticks = (repository.getEvents(day, day)[day] ?: emptyList())
            .filter { it.id == series.id }
            .mapNotNull { it.tick }
        if (time !in ticks) {
            throw NoOccurrenceAtTimeException(series.title, day, time, action)
        }
        return RuleOutput(day, time)
    }

    private fun removedOccurrenceCaveat(series: EventSeries, removed: RuleOutput): String {
        // This reads "the <time> occurrence on <date>" for a series that repeats within a day, and
        // the date alone otherwise.
        val what = removed.time?.let { "the $it occurrence on ${removed.date}" } ?: removed.date.toString()
        return "Removed $what from \"${series.title}\". The rest of the series is intact, and it can be " +
            "restored from Add / Remove Events."
    }

    /**
     * The confirmation text the assistant reads back: what would be deleted, what goes with it, and
     * that nothing has been deleted yet.
     */
    private fun confirmationRequest(
        event: EventSeries,
        deletedOn: LocalDate,
        collateral: DeleteCollateral,
        offered: List<DeleteScope>
    ) = buildString {
        val name = event.title.ifBlank { "this event" }
        append(if (event.repeatsMoreThanOnce) {
            "\"$name\" repeats, and $deletedOn is the occurrence in question."
        } else {
            "\"$name\" is on $deletedOn."
        })
        // Said where the time is the thing being asked for.
        if (event.repeatsWithinDay) {
            // Without this sentence, the caller could choose ThisOccurrence and then fail for lack
            // of a time.
            append(" It happens more than once that day, so ThisOccurrence also needs the occurrence's time.")
        }
        if (collateral.variants.isNotEmpty()) {
            append(" Deleting it also deletes ${collateral.variants.size} version(s) of it: ")
            append(collateral.variants.joinToString(", ") { "\"$it\"" })
            append(" — these can be kept instead.")
        }
        if (collateral.innerEvents.isNotEmpty()) {
            append(" It contains ${collateral.innerEvents.size} inner event(s): ")
            append(collateral.innerEvents.joinToString(", ") { "\"$it\"" })
            append(" — these are always deleted with it and cannot be kept.")
        }
        append(" Nothing has been deleted. Ask the user which they want, then call again with ")
        // Each scope is listed by name with its gloss for the day in question, in the order
        // offered.
        append(offered.joinToString(", ") { "${it.name} (${it.gloss(deletedOn)})" })
        append(".")
    }

    /**
     * Variants and inner events are counted together. For example, 2 variants and 1 inner event
     * give " and the 3 event(s) inside it"; with none of either the phrase is empty.
     */
    private fun alsoWentPhrase(collateral: DeleteCollateral) =
        (collateral.variants.size + collateral.innerEvents.size).takeIf { it > 0 }
            ?.let { " and the $it event(s) inside it" }
            .orEmpty()

    /** Mark an occurrence done, or not done. Only kinds that can be completed accept it. */
    suspend fun completeOccurrence(eventId: String, occurrence: LocalDate, done: Boolean = true) {
        val event = findSeries(eventId)
        // The assistant writes only the user's own events.
        if (event.ownerId != null) {
            throw IllegalArgumentException(
                "'${event.title}' belongs to someone you share a calendar with, so it is read-only here")
        }
        // A kind that cannot be completed throws IllegalArgumentException, and nothing is written.
        require(event.kind.isCompletable) { "'${event.title}' is a ${event.kind.name} and cannot be marked done" }
        repository.setOccurrenceCompleted(eventId, occurrence, done)
    }

    /** Drops the alerts that would ring before now for an occurrence starting at [start]. */
    private fun TreeSet<EventAlert>.notPassed(
        start: LocalDateTime,
        duration: Duration
    ): TreeSet<EventAlert> {
        // An alert that rings exactly now is kept, because the comparison is >=. The ring time is
        // worked out in the system's default zone.
        val now = clock.now()
        val zone = TimeZone.currentSystemDefault()
        // Rebuilt into a fresh alert set, so the result is a new set rather than a filtered view.
        return filter { alert -> alert.ringsFor(start, duration, zone) >= now }
            .fold(emptyAlertSet()) { set, alert -> set.also { it.add(alert) } }
    }

    /**
     * The rule for [repeatsNL], or "" when there is none. A repeat that cannot be turned into a valid
     * rule is reported as a caveat.
     */
    private fun translateRepeat(repeatsNL: String?, caveats: MutableList<String>): String {
        if (repeatsNL.isNullOrBlank()) {
            return ""
        }
        // A parser that throws is treated the same as one that returns nothing: the repeat is
        // reported as not understood.
        val dsl = runCatching { repository.parseNlRule(repeatsNL) }.getOrNull()
        // A parsed rule is still stored only after the repository accepts it as valid.
        if (!dsl.isNullOrBlank() && repository.isValidDslRule(dsl)) {
            return dsl
        }
        caveats += KindDefaults.repeatNotUnderstood(repeatsNL)
        return ""
    }

    /**
     * Drafts are never found, so edits and deletes on them report not found.
     */
    private fun findSeries(eventId: String): EventSeries =
        repository.getAllRawEvents().firstOrNull { it.id == eventId && !it.draft }
            ?: throw AssistantEventNotFoundException(eventId)

    /** The series' repeat in plain language, or null when it has none or it cannot be described. */
    private fun describeRepeat(series: EventSeries): String? {
        if (series.dslRule.isBlank()) {
            return null
        }
        // A rule that cannot be described, or that gives blank text, shows as no repeat rather
        // than failing the call.
        return runCatching { repository.ruleToNL(series.dslRule, series.startDate) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * An all-day item reports neither a time nor a duration.
     */
    private fun EventInstance.toAssistantEvent() = AssistantEvent(
        id,
        title,
        occurrenceDate,
        if (allDay) null else time,
        if (allDay) null else duration.totalMinutes,
        allDay,
        event.location?.displayText,
        describeRepeat(event),
        event.kind.name,
        isCompleted
    )

    private fun EventSeries.toAssistantEvent(on: LocalDate) = EventInstance(this, on).toAssistantEvent()

    private companion object {
        // Used when the caller gives no limit. Like any limit, it is clamped to 1..MAX_LIMIT.
        const val DEFAULT_LIMIT = 20

        /** The maximum number of events returned regardless of what the caller asked for. */
        const val MAX_LIMIT = 50

        /** Length of an event created without a duration. */
        const val DEFAULT_EVENT_MINUTES = 60

        /** Start time stored for an all-day item. */
        val MIDNIGHT = LocalTime(0, 0)
    }
}
