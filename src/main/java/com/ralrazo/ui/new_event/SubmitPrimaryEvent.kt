package com.ralrazo.ui.new_event

import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.save.asNewRow
import com.ralrazo.save.withDraftValues
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColours

/** The words an empty title is answered with. */
const val TITLE_REQUIRED_MESSAGE = "Please insert title"

/** True when the title has not been filled in. */
val NewEventFormState.isMissingTitle: Boolean
    get() = title.isBlank()

/** True when a question asked about the date still sits unanswered. */
fun NewEventFormState.hasUnansweredDate(): Boolean =
    startDateQuestion != null

/** True when a question asked about the zone still sits unanswered. */
fun NewEventFormState.hasUnansweredZone(): Boolean =
    timeZoneQuestion != null

/** True when the form cannot be saved yet: no title, or a date or zone question still open. */
val NewEventFormState.isBlocked: Boolean
    get() = isMissingTitle || hasUnansweredDate() || hasUnansweredZone()

/**
 * The words a still-open "which day?" question is answered with — it names the word the reader said.
 */
fun dateQuestionMessage(question: DateQuestion): String =
    "Choose which ${question.dayWord} you mean"

/**
 * The words a still-open "which zone?" question is answered with — it names the spot the reader said.
 */
fun zoneQuestionMessage(question: TimeZoneQuestion): String =
    "Choose which zone “${question.said}” is"

/**
 * Submits the event being created in the primary form: checks the form has the title it needs and no
 * open questions, writes the drafted details onto a fresh row (or onto a [submittedEvent] being edited),
 * and hands the created event to [onEventCreated].
 */
fun submitPrimaryEvent(
    state: NewEventFormState,
    submittedEvent: EventSeries?,
    availableTags: List<EventTag>,
    theme: ThemeColourTransformer.Theme,
    /**
     * The once-per-form create guard; only taken on a *real* create (an edit may repeat freely).
     *
     * On a repeat this returns [SubmitOutcome.Ignored] without saving, so the one in flight can finish.
     */
    guard: SubmitGuard,
    /** Walks this row through the whole chain to stop circles. */
    loopThrough: (EventSeries) -> RuleLoop? = { null },
    /**
     * Every reference this row makes to someone else's events.
     */
    unseenIn: (EventSeries) -> List<UnseenReference> = { emptyList() },
    /**
     * The reader has chosen to save anyway after reading the [SubmitOutcome.NamesOthersEvents] warning.
     */
    acceptUnseen: Boolean = false,
    onEventCreated: (draft: EventDraft, submittedEvent: EventSeries?) -> Unit
): SubmitOutcome {
    // The title is checked before the date and zone questions, so a form with several gaps reports
    // the missing title first. Only one message is returned per attempt.
    if (state.isMissingTitle) {
        Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- refused: the title is blank")
        return SubmitOutcome.Blocked(TITLE_REQUIRED_MESSAGE)
    }
    // A question the screen posed about the date or the zone still sits unanswered: hold the save.
    state.startDateQuestion?.let {
        Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- refused: the date is still in question")
        return SubmitOutcome.Blocked(dateQuestionMessage(it))
    }
    state.timeZoneQuestion?.let {
        Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- refused: the zone is still in question")
        return SubmitOutcome.Blocked(zoneQuestionMessage(it))
    }

    Logger.debug(LogTags.INNER_EVENT,
        "submitPrimaryEvent -- Submitting primary event with submittedEvent.title=${submittedEvent?.title} submittedEventId=${submittedEvent?.id} and availableTagCount=${availableTags.size}"
    )
    // No draft could be built: nothing is saved.
    val draft = buildSubmittedDraft(state, availableTags, theme) ?: return SubmitOutcome.Ignored
    // Edits the existing row; makes a fresh one only when creating.
    val written = submittedEvent?.withDraftValues(draft) ?: draft.asNewRow()
    // The circle check runs on the row as it would be written, with any edit applied. It comes
    // before the warning about others' events, so acceptUnseen never lets a circle through.
    loopThrough(written)?.let {
        Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- refused: the rule would go in a circle")
        return SubmitOutcome.InACircle(it)
    }
    // Unless the reader has already accepted it, hold a rule that names someone else's events.
    if (!acceptUnseen) unseenIn(written)
        .takeIf { it.isNotEmpty() }
        ?.let {
            Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- held: the rule names only someone else's events")
            return SubmitOutcome.NamesOthersEvents(it)
        }
    // Only a *real* create is guarded — an edit may be saved again and again.
    // `submittedEvent == null` is exactly a fresh submission.
    if (submittedEvent == null && !guard.claimCreate()) {
        Logger.debug(LogTags.INNER_EVENT, "submitPrimaryEvent -- ignored a repeat create; the first is already saving")
        return SubmitOutcome.Ignored
    }
    // Remember the colour the user picked for this title, keyed by the trimmed title.
    if (state.colourPickedByUser && state.title.isNotBlank()) {
        // A pick is recorded only on the path that reaches onEventCreated, so a refused or ignored
        // save records nothing. When TitleColours.settings is null, the pick is dropped.
        TitleColours.settings?.recordPick(state.title.trim(), draft.eventColour.lightColour)
    }
    // The caller gets the draft and the original submittedEvent, not the merged row that was
    // checked above.
    onEventCreated(draft, submittedEvent)
    return SubmitOutcome.Submitted
}
