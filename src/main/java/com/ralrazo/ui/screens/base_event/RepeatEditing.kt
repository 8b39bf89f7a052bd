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
    var showRepeatSheet by mutableStateOf(false)
    internal var showAddRule by mutableStateOf(false)
    internal var addRuleState by mutableStateOf(RepeatSheetState(addingRule = true))

    internal var pendingChange by mutableStateOf<RepeatSheetResult?>(null)
    internal var pendingEnd by mutableStateOf<PendingEnd?>(null)
    internal var pendingUnseen by mutableStateOf<PendingUnseen?>(null)
    private var serial = 0
    internal var undo by mutableStateOf<UndoableChange?>(null)
        private set

    internal var refusedLoop by mutableStateOf<RuleLoop?>(null)
    internal var refusedFromAddRule by mutableStateOf(false)
        private set
    internal var standingLoopShown by mutableStateOf<RuleLoop?>(null)

    internal fun standingLoopOf(event: EventSeries): RuleLoop? = standingLoop.value(event)

    /** Records a loop [updated] would form, and whether it came from the add-rule sheet. */
    internal fun refusesLoop(updated: EventSeries, fromAddRule: Boolean = false): Boolean {
        val loop = loopThrough.value(updated) ?: return false
        refusedLoop = loop
        refusedFromAddRule = fromAddRule
        return true
    }

    /** Opens the add-rule sheet with its starting date set to [from]. */
    internal fun openAddRule(from: LocalDate) {
        addRuleState = RepeatSheetState(addingRule = true, startDate = from)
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
        val before = current.value()
        val after = changed(before)
        // A loop refusal comes before every question, so nothing is parked or saved.
        if (refusesLoop(after, fromAddRule)) return
        if (!acceptUnseen) {
            val unseen = unseenIn.value(after)
            if (unseen.isNotEmpty()) {
                // The retry reruns commit against the series current at that moment, so the loop
                // check and the end question still apply.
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
        // With askAboutEnd false, the end question is skipped and the change is applied directly.
        val question = if (askAboutEnd) SeriesEnds.question(
            from = before.dslRule,
            to = after.dslRule,
            eventDate = before.startDate,
            eventEnd = before.endDate,
            eventTimesCount = before.occurrenceLimit,
            today = from,
        ) else null
        // A parked change is saved only through resolveEnd.
        if (question != null) pendingEnd = PendingEnd(message, before, after, question)
        else apply(message, before, after)
    }

    /** Resolves the end question: keep the change as is, or move the current end into the new rule. */
    internal fun resolveEnd(changeEnd: Boolean) {
        val pending = pendingEnd ?: return
        // Cleared before applying, so the question closes even when apply refuses a loop.
        pendingEnd = null
        val after = if (changeEnd) {
            // Once the end is part of the rule, endDate and occurrenceLimit are cleared so the end
            // is not stated twice.
            pending.after.copy(
                endDate = null,
                dslRule = SeriesEnds.moveToRule(pending.before.dslRule, pending.after.dslRule, pending.question.currentEnd),
                occurrenceLimit = null,
            )
        } else pending.after
        apply(pending.message, pending.before, after)
    }

    private fun apply(message: String, before: EventSeries, after: EventSeries) {
        // Checked again because resolveEnd may build a new rule with moveToRule, and commit never
        // checked that rule for a loop.
        if (refusesLoop(after)) return
        save.value(after)
        // Each applied change gets a new serial, so an undo equal in message and before still
        // counts as a new state value and shows again.
        serial++
        undo = UndoableChange(message, before, serial)
    }

    /**
     * Puts back the rule, starting date, end date and occurrence limit
     * from before the last applied change.
     */
    internal fun undoLast() {
        val change = undo ?: return
        // Undo works once. Only the four rule fields are copied onto the current series, so other
        // edits made since are kept.
        undo = null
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
