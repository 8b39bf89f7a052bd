/*
 * Runs repeat-rule editing on the event page: RepeatEditing holds the sheet flags and the parked
 * questions, and RepeatsCardSection and RepeatEditingSheets draw the card and the sheets from that
 * state. A change goes through commit, which builds the new series from the current one and
 * refuses it if it forms a rule loop. When needed, commit parks the change behind an
 * unseen-reference sheet or a series-end dialog; otherwise it saves through apply. Each saved
 * change replaces the single undo entry, which keeps the series from before and is shown as a
 * toast keyed by a running serial. The helpers at the end build labels and messages, and decide
 * when a whole-repeat save must first ask from when it applies.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.State
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.dsl.SeriesEnds
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.sheets.repeat.RepeatSheetResult
import com.ralrazo.ui.sheets.repeat.RepeatSheetState
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.dsl.EndQuestion
import com.ralrazo.dsl.RuleSegment
import com.ralrazo.dsl.RuleSegments
import com.ralrazo.help.helpTopic
import com.ralrazo.models.repeatsWithinDay
import com.ralrazo.models.time
import com.ralrazo.ui.components.RepeatScopeDialog
import com.ralrazo.ui.components.SeriesEndDialog
import com.ralrazo.ui.components.UndoToast
import com.ralrazo.ui.new_event.LoopMoment
import com.ralrazo.ui.new_event.RuleLoopNotice
import com.ralrazo.ui.new_event.RuleLoopSheet
import com.ralrazo.ui.new_event.UnseenReferenceSheet
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.new_event.rememberStandingLoop
import com.ralrazo.ui.sheets.repeat.RepeatEnds
import com.ralrazo.ui.sheets.repeat.RepeatSheetHost
import com.ralrazo.ui.sheets.repeat.repeatSheetStateFor
import com.example.cal.RuleOutput
import com.example.cal.rules.utils.ManualDates
import kotlin.time.Clock
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.todayIn

/**
 * State for editing an event's repeat rule: the repeat and add-rule sheets,
 * the questions a change may need before it is saved (a rule loop, unseen
 * references, the series end), and a single undo of the last saved change.
 * The end question's meaning is [SeriesEnds]'.
 */
@Stable
class RepeatEditing(
    private val current: State<() -> EventSeries>,
    private val save: State<(EventSeries) -> Unit>,
    private val loopThrough: State<(EventSeries) -> RuleLoop?> = mutableStateOf({ null }),
    private val standingLoop: State<(EventSeries) -> RuleLoop?> = mutableStateOf({ null }),
    private val unseenIn: State<(EventSeries) -> List<UnseenReference>> = mutableStateOf({ emptyList() }),
) {
    // Set by the card's edit action and by the "change rule" actions of the loop and unseen
    // sheets; RepeatEditingSheets shows the whole-repeat sheet while it is true.
    var showRepeatSheet by mutableStateOf(false)
    internal var showAddRule by mutableStateOf(false)
    // Survives closing the sheet, so reopening add-rule from a loop or unseen sheet shows the
    // user's input again; only openAddRule resets it.
    internal var addRuleState by mutableStateOf(RepeatSheetState())

    // A whole-repeat result held while the scope dialog asks whether it applies from the shown
    // occurrence or to every event.
    internal var pendingChange by mutableStateOf<RepeatSheetResult?>(null)
    // Set only by commit when SeriesEnds raises a question; cleared by resolveEnd or by dismissing
    // the dialog, which drops the change.
    internal var pendingEnd by mutableStateOf<PendingEnd?>(null)
    // Holds the unseen references plus a closure that re-runs the same commit with acceptUnseen
    // set.
    internal var pendingUnseen by mutableStateOf<PendingUnseen?>(null)
    // Plain counter, not snapshot state: each apply bumps it, so two changes with the same message
    // still get distinct toast keys.
    private var serial = 0
    internal var undo by mutableStateOf<UndoableChange?>(null)
        private set

    // Written by refusesLoop and cleared by the loop sheet; refusedFromAddRule tells that sheet
    // which editor to reopen.
    internal var refusedLoop by mutableStateOf<RuleLoop?>(null)
    internal var refusedFromAddRule by mutableStateOf(false)
        private set
    internal var standingLoopShown by mutableStateOf<RuleLoop?>(null)
    // Carries commit's fromAddRule to apply, which may run later from resolveEnd, where the flag
    // is no longer a parameter.
    private var applyFromAddRule = false

    internal fun standingLoopOf(event: EventSeries): RuleLoop? = standingLoop.value(event)

    /** Records a loop [updated] would form, and whether it came from the add-rule sheet. */
    internal fun refusesLoop(updated: EventSeries, fromAddRule: Boolean = false): Boolean {
        // No loop means the change may go on, and neither loop field is touched.
        val loop = loopThrough.value(updated) ?: return false
        refusedLoop = loop
        refusedFromAddRule = fromAddRule
        return true
    }

    /** Opens the add-rule sheet with its starting date set to [from]. */
    internal fun openAddRule(from: LocalDate) {
        addRuleState = RepeatSheetState(startDate = from)
        showAddRule = true
    }

    /** Either applies [changed] at once or parks it behind the question it needs first. */
    internal fun commit(
        message: String,
        from: LocalDate,
        askAboutEnd: Boolean = true,
        fromAddRule: Boolean = false,
        acceptUnseen: Boolean = false,
        changed: (EventSeries) -> EventSeries,
    ) {
        // Read fresh on every call, so a re-run after "save anyway" builds on the series current
        // at that moment, not the one seen first.
        val before = current.value()
        val after = changed(before)
        // Loop refusal comes before the unseen check and the end question, so a looping change
        // never reaches either.
        if (refusesLoop(after, fromAddRule)) return
        if (!acceptUnseen) {
            val unseen = unseenIn.value(after)
            if (unseen.isNotEmpty()) {
                // The closure keeps every argument, so the re-run asks the same end question as a
                // direct save would; only the unseen check is skipped.
                pendingUnseen = PendingUnseen(unseen, fromAddRule) {
                    commit(
                        message = message,
                        from = from,
                        askAboutEnd = askAboutEnd,
                        fromAddRule = fromAddRule,
                        acceptUnseen = true,
                        changed = changed,
                    )
                }
                return
            }
        }
        // Stored before the end question so a deferred apply still knows which sheet to reopen if
        // the rule it saves loops.
        applyFromAddRule = fromAddRule
        // Skipped when askAboutEnd is false, which callers pass when the change sets its own ends;
        // otherwise SeriesEnds compares old and new rule against the current ends from the given
        // date.
        val question = if (askAboutEnd) SeriesEnds.question(
            oldRule = before.dslRule,
            newRule = after.dslRule,
            start = before.startDate,
            endDate = before.endDate,
            occurrenceLimit = before.occurrenceLimit,
            from = from,
        ) else null
        // A question parks both series; without one the change is saved at once.
        if (question != null) pendingEnd = PendingEnd(message, before, after, question)
        else apply(message, before, after)
    }

    /** Resolves the end question: keep the change as is, or move the current end into the new rule. */
    internal fun resolveEnd(changeEnd: Boolean) {
        // A second call, or a call after dismissal, finds nothing pending and does nothing.
        val pending = pendingEnd ?: return
        pendingEnd = null
        val after = if (changeEnd) {
            // Moving the end into the rule clears the series-wide end date and count, so the old
            // rules stop at the current end while the new rule carries on past it.
            pending.after.copy(
                endDate = null,
                dslRule = SeriesEnds.moveToRule(pending.before.dslRule, pending.after.dslRule, pending.question.currentEnd),
                occurrenceLimit = null,
            )
        } else pending.after
        // The undo entry keeps the original before, whichever answer was chosen.
        apply(pending.message, pending.before, after)
    }

    private fun apply(message: String, before: EventSeries, after: EventSeries) {
        // Checked again because resolveEnd may have rewritten the rule since commit's check.
        if (refusesLoop(after, applyFromAddRule)) return
        save.value(after)
        // Each saved change replaces the previous undo entry, so only the latest can be undone.
        serial++
        undo = UndoableChange(message, before, serial)
    }

    /**
     * Puts back the rule, starting date, end date and occurrence limit
     * from before the last applied change.
     */
    internal fun undoLast() {
        // Clearing first makes a second tap a no-op.
        val change = undo ?: return
        undo = null
        // Only the four repeat fields are restored onto the current series, so edits to other
        // fields made since stay in place; no loop or unseen check runs here.
        val series = current.value()
        save.value(
            series.copy(
                startDate = change.before.startDate,
                endDate = change.before.endDate,
                dslRule = change.before.dslRule,
                occurrenceLimit = change.before.occurrenceLimit,
            ),
        )
    }

    internal fun dismissUndo() {
        undo = null
    }
}

/**
 * Remembers a [RepeatEditing] wired to the host's series accessors; it always reads the latest
 * accessors the host passed.
 */
@Composable
fun rememberRepeatEditing(
    current: () -> EventSeries,
    save: (EventSeries) -> Unit,
    findLoop: (EventSeries) -> RuleLoop? = { null },
    findStandingLoop: (EventSeries) -> RuleLoop? = { null },
    findUnseen: (EventSeries) -> List<UnseenReference> = { emptyList() },
): RepeatEditing {
    // rememberUpdatedState lets the single remembered instance call the newest lambdas the host
    // passed on each recomposition.
    val currentState = rememberUpdatedState(current)
    val saveState = rememberUpdatedState(save)
    val findLoopState = rememberUpdatedState(findLoop)
    val standingState = rememberUpdatedState(findStandingLoop)
    val unseenState = rememberUpdatedState(findUnseen)
    // No keys, so the same instance and its pending questions last as long as this call site stays
    // in composition.
    return remember { RepeatEditing(currentState, saveState, findLoopState, standingState, unseenState) }
}

/**
 * Indexed by month number minus one.
 */
private val shortMonths = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

private val shortDays = mapOf(
    DayOfWeek.MONDAY to "Mon",
    DayOfWeek.TUESDAY to "Tue",
    DayOfWeek.WEDNESDAY to "Wed",
    DayOfWeek.THURSDAY to "Thu",
    DayOfWeek.FRIDAY to "Fri",
    DayOfWeek.SATURDAY to "Sat",
    DayOfWeek.SUNDAY to "Sun",
)

/**
 * Weekday, day of month and short month name, separated as "Wed, 4 Sep"-style text without a year.
 */
fun dayLabel(date: LocalDate) = "${shortDays.getValue(date.dayOfWeek)}, ${date.day} ${shortMonths[date.month.number - 1]}"

private fun shortLabel(date: LocalDate) = "${date.day} ${shortMonths[date.month.number - 1]}"

/**
 * A timed output adds " at " and the clock text; a date-only output gets the plain short label.
 */
private fun shortLabel(at: RuleOutput) = at.time?.let { "${shortLabel(at.date)} at ${formatClock(it)}" } ?: shortLabel(at.date)

fun dayLabel(at: RuleOutput) = at.time?.let { "${dayLabel(at.date)} at ${formatClock(it)}" } ?: dayLabel(at.date)

fun describeSegment(
    segment: com.ralrazo.dsl.RuleSegment,
    seriesStart: LocalDate,
    ruleToNL: (String, LocalDate) -> String,
): String {
    // The text starts from the segment's own start bound, or the series start when the segment has
    // none; any thrown error becomes an empty string.
    val converted = runCatching { ruleToNL(segment.body, segment.bounds.start ?: seriesStart) }.getOrDefault("")
    // Multi-line wording is flattened to one comma-separated line, dropping blank lines.
    val sequence = converted.lines().filter { it.isNotBlank() }.joinToString(", ")
    // Falls back to the raw rule body when nothing readable came back.
    return sequence.ifBlank { segment.body }
}

/**
 * The event's Repeats card: the rule detail with its segments, the "from" line for a timed
 * occurrence, the end line, add-rule, and the standing loop notice.
 */
@Composable
fun RepeatsCardSection(
    editing: RepeatEditing,
    event: EventSeries,
    occurrence: LocalDate,
    ruleToNL: (String, LocalDate) -> String,
    tick: LocalTime? = null,
) {
    // Every segment label uses the series start as fallback, so labels match what the sheets show.
    val describe: (RuleSegment) -> String = { segment -> describeSegment(segment, event.startDate, ruleToNL) }
    // Carries the occurrence's clock time when the card is for a timed occurrence; tick is null
    // otherwise.
    val at = RuleOutput(occurrence, tick)
    val standingLoop = rememberStandingLoop(event, { editing.standingLoopOf(it) })
    RepeatsDetailCard(
        event.dslRule,
        event.startDate,
        occurrence,
        describe,
        { editing.showRepeatSheet = true },
        { editing.openAddRule(occurrence) },
        { segment ->
            editing.commit("${describe(segment)} stops from ${shortLabel(at)}.", occurrence) {
                // Stopping uses the full output, so for a timed occurrence the segment stops from
                // that time, not from the start of the day.
                it.copy(dslRule = RuleSegments.stop(it.dslRule, segment.index, at))
            }
        },
        { segment ->
            editing.commit("${describe(segment)} is back from ${shortLabel(occurrence)}.", occurrence) {
                // Resuming takes only the date, plus the series start that RuleSegments.resume
                // receives.
                it.copy(dslRule = RuleSegments.resume(it.dslRule, segment.index, occurrence, it.startDate))
            }
        },
        { segment ->
            editing.commit("${describe(segment)} removed.", occurrence) {
                it.copy(dslRule = RuleSegments.remove(it.dslRule, segment.index))
            }
        },
        at.time?.let { "From ${dayLabel(at)}" },
        repeatEndLine(event.occurrenceLimit, event.resolvedEndDate, event.endDate, Clock.System.todayIn(TimeZone.currentSystemDefault()).year),
    )
    // Only shown when the saved rule already contains a loop; tapping it opens the standing loop
    // sheet.
    if (standingLoop != null) {
        RuleLoopNotice(standingLoop, { editing.standingLoopShown = standingLoop }, modifier = Modifier.padding(bottom = 9.dp).helpTopic("page.loop-notice"))
    }
}

/**
 * Hosts the repeat sheets and dialogs driven by [editing]: the whole-repeat sheet, the add-rule
 * sheet, the change-scope question, the series-end question, the loop and unseen-reference
 * sheets, and the undo toast.
 */
@Composable
fun RepeatEditingSheets(
    editing: RepeatEditing,
    event: EventSeries,
    occurrence: LocalDate,
    ruleToNL: (String, LocalDate) -> String,
    onParseNl: (String) -> String,
    onValidateDsl: (String) -> Boolean,
    onExpandRule: (String, LocalDate, LocalDate?) -> List<LocalDate>,
    tick: LocalTime? = null,
) {
    val at = RuleOutput(occurrence, tick)
    // Keyed by event id and rule, so a saved change rebuilds the sheet state from the new rule,
    // while dismissing keeps unsaved edits.
    var repeatSheetState by remember(event.id, event.dslRule) {
        mutableStateOf(repeatSheetStateFor(event.dslRule) { ruleToNL(it, event.startDate) })
    }
    // Errors from the parser, wording and validation become empty text or false, so a bad rule
    // shows nothing instead of throwing out of the sheet.
    val analyse: (String) -> String = { nl -> try { onParseNl(nl) } catch (e: Exception) { "" } }
    val toWords: (String) -> String = { dsl -> try { ruleToNL(dsl, event.startDate) } catch (e: Exception) { "" } }
    val validate: (String) -> Boolean = { dsl -> try { onValidateDsl(dsl) } catch (e: Exception) { false } }
    if (editing.showRepeatSheet) {
        RepeatSheetHost(
            eventTitle = event.title,
            startDate = event.startDate,
            state = repeatSheetState,
            onStateChange = { repeatSheetState = it },
            onDismiss = { editing.showRepeatSheet = false },
            onDone = { result ->
                editing.showRepeatSheet = false
                if (asksFromWhen(event, result, at)) {
                    // Held for RepeatScopeDialog instead of saved; the sheet is already closed.
                    editing.pendingChange = result
                } else {
                    // askAboutEnd is true only when the result leaves the ends as they are; a
                    // result that sets its own ends answers the end question already.
                    editing.commit(wholeChangeMessage(event, result), occurrence, leavesEnds(event, result)) { it.withWholeRepeat(result) }
                }
            },
            ends = RepeatEnds(endDate = event.endDate, occurrenceLimit = event.occurrenceLimit),
            onAnalyse = analyse,
            onRuleToNl = toWords,
            onValidateDsl = validate,
            expandPreview = { dsl, start -> onExpandRule(dsl, start, null) },
            startTime = event.time,
        )
    }
    // The add-rule sheet starts at the shown occurrence, has no ends preset and no start time.
    if (editing.showAddRule) {
        RepeatSheetHost(
            eventTitle = event.title,
            startDate = occurrence,
            state = editing.addRuleState,
            onStateChange = { editing.addRuleState = it },
            onDismiss = { editing.showAddRule = false },
            onDone = { result ->
                editing.showAddRule = false
                val added = toWords(ManualDates.split(result.dsl).pattern)
                    .lines().filter { it.isNotBlank() }.joinToString(", ").ifBlank { "Rule" }
                editing.commit(
                    "$added added from ${shortLabel(result.startDate)}.",
                    result.startDate,
                    fromAddRule = true,
                ) {
                    // The new segment gets the sheet's own end date and count, not the series'
                    // ends.
                    it.copy(dslRule = RuleSegments.add(it.dslRule, result.dsl, result.startDate, it.startDate, result.ends?.endDate, result.ends?.occurrenceLimit))
                }
            },
            ends = RepeatEnds(),
            onAnalyse = analyse,
            onRuleToNl = toWords,
            onValidateDsl = validate,
            expandPreview = { dsl, start -> onExpandRule(dsl, start, null) },
        )
    }
    // Shown after a whole-repeat save when asksFromWhen found past occurrences and a changed
    // pattern.
    editing.pendingChange?.let { pending ->
        val timed = at.time != null
        // withinDay tells the dialog the split point is a time on that day, not the whole day.
        RepeatScopeDialog(
            eventName = event.title, fromLabel = dayLabel(at), withinDay = timed,
            onFromHere = {
                editing.pendingChange = null
                editing.commit("The repeat changes from ${shortLabel(at)}.", occurrence, leavesEnds(event, pending)) {
                    // Null ends in the result keep the series' current end date and count.
                    it.copy(
                        endDate = (pending.ends ?: RepeatEnds(it.endDate, it.occurrenceLimit)).endDate,
                        dslRule = RuleSegments.changeFrom(it.dslRule, pending.dsl, at, it.startDate),
                        occurrenceLimit = (pending.ends ?: RepeatEnds(it.endDate, it.occurrenceLimit)).occurrenceLimit,
                    )
                }
            },
            onEveryEvent = {
                editing.pendingChange = null
                editing.commit(wholeChangeMessage(event, pending), occurrence, leavesEnds(event, pending)) { it.withWholeRepeat(pending) }
            },
            onDismiss = { editing.pendingChange = null },
        )
    }
    editing.pendingEnd?.let { pending ->
        val words = endQuestionWords(pending.question)
        // The third callback dismisses the dialog, which drops the parked change without saving.
        SeriesEndDialog(
            event.title, words.now, words.withChange, words.detail,
            { editing.resolveEnd(true) }, { editing.resolveEnd(false) }, { editing.pendingEnd = null },
        )
    }
    // Change-rule reopens whichever editor the refused change came from, whose state still holds
    // the user's input.
    editing.refusedLoop?.let { loop ->
        RuleLoopSheet(
            loop = loop, ruleToNL = ruleToNL, onClose = { editing.refusedLoop = null },
            onChangeRule = {
                val fromAdd = editing.refusedFromAddRule
                editing.refusedLoop = null
                if (fromAdd) editing.showAddRule = true else editing.showRepeatSheet = true
            },
            moment = LoopMoment.EventPage,
        )
    }
    // Saving anyway clears the sheet, then re-runs commit, which can still stop at the end
    // question.
    editing.pendingUnseen?.let { pending ->
        UnseenReferenceSheet(
            refs = pending.refs,
            ruleToNL = ruleToNL,
            onSaveAnyway = { editing.pendingUnseen = null; pending.saveAnyway() },
            onChangeRule = {
                val fromAdd = pending.fromAddRule
                editing.pendingUnseen = null
                if (fromAdd) editing.showAddRule = true else editing.showRepeatSheet = true
            },
            onClose = { editing.pendingUnseen = null },
        )
    }
    // A loop already in the saved rule can only be edited through the whole-repeat sheet.
    editing.standingLoopShown?.let { loop ->
        RuleLoopSheet(
            loop = loop, ruleToNL = ruleToNL,
            onClose = { editing.standingLoopShown = null },
            onChangeRule = { editing.standingLoopShown = null; editing.showRepeatSheet = true },
            moment = LoopMoment.Standing,
        )
    }
    // The serial key makes each new change show as a fresh toast even when the message repeats.
    editing.undo?.let { change ->
        UndoToast(message = change.message, key = change.serial, onUndo = { editing.undoLast() }, onDismiss = { editing.dismissUndo() })
    }
}

/**
 * Whether a whole-repeat change should ask from when it applies: only when the series already
 * has occurrences before [at] and the repeat pattern itself (ignoring whitespace) changed.
 */
private fun asksFromWhen(event: EventSeries, result: RepeatSheetResult, at: RuleOutput): Boolean {
    // A series with nothing before the shown occurrence saves straight away, since "from here" and
    // "every event" would mean the same.
    if (!hasPast(event, at)) return false
    // Only the pattern part is compared, so changes to the manual dates alone never ask; neither
    // does a change in whitespace only.
    val before = ManualDates.split(event.dslRule).pattern.filterNot { it.isWhitespace() }
    val after = ManualDates.split(result.dsl).pattern.filterNot { it.isWhitespace() }
    return before != after
}

private fun hasPast(event: EventSeries, at: RuleOutput): Boolean =
    if (at.time != null && event.repeatsWithinDay) {
        // Within-day repeats compare whole occurrences, so earlier times on the same day count.
        CoreRuleOccurrenceExpander.expandOccurrences(event, event.startDate, at.date).any { it < at }
    } else {
        // Date-only occurrences, and all-day views of within-day repeats, count only whole days
        // before the shown date.
        RuleSegments.hasDaysBefore(event.dslRule, event.startDate, at.date)
    }

/**
 * Replaces the start, the rule and both ends. A result with null ends keeps the current end date and
 * count.
 */
private fun com.ralrazo.models.EventSeries.withWholeRepeat(result: RepeatSheetResult): com.ralrazo.models.EventSeries = copy(
    startDate = result.startDate,
    endDate = (result.ends ?: RepeatEnds(endDate, occurrenceLimit)).endDate,
    dslRule = result.dsl,
    occurrenceLimit = (result.ends ?: RepeatEnds(endDate, occurrenceLimit)).occurrenceLimit,
)

/** A whole-repeat sheet save whose result keeps the series' existing ends. */
private fun leavesEnds(event: com.ralrazo.models.EventSeries, result: RepeatSheetResult): Boolean =
    result.ends == null || result.ends == RepeatEnds(endDate = event.endDate, occurrenceLimit = event.occurrenceLimit)

/**
 * Turns the end question into the dialog's three lines; both kinds share the same detail line.
 */
private fun endQuestionWords(question: EndQuestion): EndQuestionWords {
    // Matches what resolveEnd does on "change": existing rules end on the current end and only the
    // new rule carries on.
    val keeps = "Changing it keeps the rules already there ending on ${dayLabel(question.currentEnd)}, and lets this change carry on."
    return when (question) {
        is EndQuestion.OnDate -> EndQuestionWords(
            now = "ends on ${dayLabel(question.currentEnd)}.",
            withChange = "This change has days after that, which won't show unless the end changes.",
            detail = keeps,
        )
        is EndQuestion.AfterCount -> EndQuestionWords(
            now = "has ${question.remaining} more ${if (question.remaining == 1) "occurrence" else "occurrences"}.",
            withChange = question.newEnd
                ?.let { "With this change it will end on ${dayLabel(it)}." }
                ?: "With this change it won't end for at least ten years.",
            detail = keeps,
        )
    }
}

/** The headline shown after a whole-series repeat change. */
internal fun wholeChangeMessage(
    event: com.ralrazo.models.EventSeries,
    result: RepeatSheetResult,
): String {
    // Whitespace is ignored, so a reformatted but equal pattern counts as the same.
    val samePattern =
        ManualDates.split(event.dslRule).pattern.filterNot { it.isWhitespace() } ==
            ManualDates.split(result.dsl).pattern.filterNot { it.isWhitespace() }
    // A changed pattern wins over any end or start change in the message.
    if (!samePattern) return "Repeat changed for every day."
    // Null ends mean the current ends stay, which compare equal below and fall through to the
    // start-date check.
    val endRule = result.ends ?: RepeatEnds(event.endDate, event.occurrenceLimit)
    return if (endRule != RepeatEnds(event.endDate, event.occurrenceLimit)) {
        // Count goes before end date: ends with a limit of 1 read "Now ends after 1 occurrence.",
        // while ends with neither a count nor a date read "Now repeats with no end."
        when {
            endRule.occurrenceLimit != null ->
                "Now ends after ${endRule.occurrenceLimit} ${if (endRule.occurrenceLimit == 1) "occurrence" else "occurrences"}."
            endRule.endDate != null -> "Now ends on ${dayLabel(endRule.endDate)}."
            else -> "Now repeats with no end."
        }
    } else if (result.startDate != event.startDate) {
        "Now starts on ${dayLabel(result.startDate)}."
    } else {
        "Repeat saved."
    }
}
