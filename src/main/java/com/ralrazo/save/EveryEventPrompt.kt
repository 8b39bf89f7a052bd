package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OwnValueCount
import com.ralrazo.models.ownValueCounts

/**
 * Runs [save] straight away, keeping no own values, when nothing is counted or no
 * prompt is hosted, and returns false. Otherwise parks the save for the every-event
 * prompt and returns true.
 */
internal fun CalendarState.saveOrAskAboutOwnValues(
    eventName: String,
    counts: List<OwnValueCount>,
    save: (keepOwnFields: Set<DeltaField>) -> Unit,
): Boolean {
    // With no host, nobody could answer the prompt, so the save runs at once instead of waiting.
    if (counts.isEmpty() || everyEventPromptHosts == 0) {
        save(emptySet())
        return false
    }
    // A second call before an answer replaces the earlier parked save, and that earlier save never
    // runs.
    pendingWholeSeriesSave = PendingWholeSeriesSave(
        eventName = eventName,
        counts = counts,
        dayValues = ownDayValues(counts),
        save = save,
    )
    return true
}

/**
 * Registers a host for the prompt. The returned release only acts once; when the
 * last host leaves, a pending save is answered with [EveryEventAnswer.Overwrite].
 */
internal fun CalendarState.hostEveryEventPrompt(): () -> Unit {
    everyEventPromptHosts += 1
    // Makes the release idempotent, so calling it twice can't drop the host count below the real
    // number.
    var released = false
    return {
        if (!released) {
            released = true
            everyEventPromptHosts -= 1
            // When the last host leaves, nobody is left to answer, so a parked save goes ahead as
            // Overwrite. With nothing parked, the call does nothing.
            if (everyEventPromptHosts == 0) answerEveryEventPrompt(EveryEventAnswer.Overwrite)
        }
    }
}

/**
 * Each count's own days resolved to dated values, sorted by date, for the prompt's
 * disclosure. Days that can no longer be found are skipped.
 */
private fun CalendarState.ownDayValues(
    counts: List<OwnValueCount>,
): Map<DeltaField, List<OwnDayValue>> = counts.associate { count ->
    count.field to count.dayIds
        .mapNotNull { findRawEvent(it) }
        .sortedBy { it.startDate }
        .map { OwnDayValue(it.startDate, ownValueName(count.field, it)) }
}

/** Finishes the drafted form unless a whole-series save is waiting on the prompt. */
internal fun CalendarState.finishDraftedFormUnlessAsking() {
    if (pendingWholeSeriesSave == null) finishDraftedForm()
}

/**
 * The dialog's answer: Overwrite saves keeping no own values, KeepTheirOwn keeps
 * every counted field, Cancel drops the save.
 */
internal fun CalendarState.answerEveryEventPrompt(answer: EveryEventAnswer) {
    val pending = pendingWholeSeriesSave ?: return
    // Cleared before running the save, so a save that parks a new prompt keeps it, and a repeated
    // answer does nothing.
    pendingWholeSeriesSave = null
    when (answer) {
        EveryEventAnswer.Overwrite -> pending.save(emptySet())
        EveryEventAnswer.KeepTheirOwn -> pending.save(pending.countedFields)
        // The save never runs, so a follow-up such as saveToWholeSeries' then is skipped too.
        EveryEventAnswer.Cancel -> {}
    }
}

/**
 * The checklist's answer, by field: ticked fields are overwritten, every other
 * counted field keeps the days' own values.
 */
internal fun CalendarState.applyEveryEventChecklist(overwrite: Set<DeltaField>) {
    val pending = pendingWholeSeriesSave ?: return
    pendingWholeSeriesSave = null
    // For example, counted {Title, Place} with overwrite {Title} keeps {Place}. Ticked fields that
    // weren't counted change nothing.
    pending.save(pending.countedFields - overwrite)
}

/**
 * Saves an edit to a whole series, asking first when customised days have their own
 * values for the changed fields. [then] runs after the edit has been applied.
 */
internal fun CalendarState.saveToWholeSeries(
    base: EventSeries,
    edited: EventSeries,
    then: () -> Unit = {},
) {
    saveOrAskAboutOwnValues(base.title, ownValueCountsFor(base, edited)) { keepOwnFields ->
        applyEditToWholeSeries(base, edited, keepOwnFields)
        // Runs only after the edit is applied, and never when the prompt is cancelled.
        then()
    }
}

/**
 * Counts the base's customised days against the edit. A series with an owner
 * never counts.
 */
internal fun CalendarState.ownValueCountsFor(
    base: EventSeries,
    edited: EventSeries,
): List<OwnValueCount> {
    // An empty list means the save runs straight away with no own values kept.
    if (base.ownerId != null) return emptyList()
    return ownValueCounts(base, edited, customisedDaysOf(base))
}

/** A series' single-instance variants, read from its stored copy. */
private fun CalendarState.customisedDaysOf(series: EventSeries): List<EventSeries> =
    findRawEvent(series.id)?.variantEvents.orEmpty()
        .filter { it.relation == EventRelation.SingleInstanceVariant }
