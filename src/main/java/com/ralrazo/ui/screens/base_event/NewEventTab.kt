package com.ralrazo.ui.screens.base_event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralrazo.CalendarState
import com.ralrazo.ChildRelation
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.drafts.toSnapshot
import com.ralrazo.models.InnerEventAnchor
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.save.formDescriptionOnSave
import com.ralrazo.save.handleFormSubmit
import com.ralrazo.save.saveEditedInnerEvent
import com.ralrazo.save.saveNewInnerEvent
import com.ralrazo.save.saveFormDescription
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.WhenMode
import com.ralrazo.ui.new_event.toFormState
import com.ralrazo.ui.screens.calendar_view.week_view.applyTagDefaults
import com.ralrazo.ui.screens.inner_event.NewInnerEventScreen

/**
 * The New Event tab: the event form on [state]'s pending form, which is, in order, a resumed
 * draft, a described item, the event being edited, or a new one on the chosen day (with the
 * dragged hours and the tag step's tags and their defaults, when there are). A variant or inner event started
 * from another event is labelled as one, and a variant starts on its parent's rule.
 *
 * A save goes through [handleFormSubmit], which files it by the pending relation, then the
 * draft is marked finished; Cancel drops the draft and returns to where the form was opened.
 */
@Composable
fun NewEventTab(state: CalendarState) {
    val theme = LocalCalendarThemeMode.current
    val notes = LocalEventNotesStore.current
    val editing = state.editingEvent
    val relation = state.pendingChildRelation
    // An inner event, new or edited, is made on its own form, which asks how it is timed.
    val outer = state.pendingParentEvent
    if (outer != null && (relation == ChildRelation.INNER_EVENT || relation == ChildRelation.EDIT_INNER_EVENT)) {
        NewInnerEventScreen(
            outer = outer,
            availableTags = state.tags,
            createTag = { name, colour -> state.addTag(name, colour, theme) },
            onSave = { draft, anchor, offset ->
                state.stored("save '${draft.title}'") {
                    if (editing == null) state.saveNewInnerEvent(draft, outer.id, anchor, offset, theme)
                    else state.saveEditedInnerEvent(draft, editing, outer, (anchor ?: InnerEventAnchor.FixedDate.name) to offset)
                }
            },
            onBack = state::returnFromChildFlow,
            existingInner = editing,
        )
        return
    }
    val config = when {
        relation == ChildRelation.VARIANT -> EventFormConfig.forVariant()
        relation == ChildRelation.INNER_EVENT -> EventFormConfig.forInnerEvent()
        editing != null -> EventFormConfig.forEdit()
        else -> EventFormConfig.forCreate()
    }
    // Every new start of the form (another event, another day) opens a fresh one.
    key(editing?.id, state.newEventStartDate, state.restoringForm) {
        val initial = remember {
            state.restoringForm
                ?: state.newEventParsedForm?.let { RestoredForm(it, null) }
                ?: editing?.toFormState(theme)?.let { form ->
                    // An edited event's form opens on its stored description, if it has one.
                    val described = form.copy(description = notes?.notesFor(notesEvent(editing), state.today)?.description?.ifEmpty { null })
                    RestoredForm(described, described.toSnapshot())
                }
                ?: RestoredForm(freshForm(state), null)
        }
        // The form's description as last changed, written to the notes on saving an edited event.
        var description by remember { mutableStateOf(initial.form.description) }
        NewEventScreen(
            tags = state.tags,
            repository = state.repository,
            onAddTag = { name, colour -> state.addTag(name, colour, theme) },
            onSave = { draft, edited ->
                state.handleFormSubmit(draft, edited, theme)
                val changed = formDescriptionOnSave(edited != null, description, initial.opened?.description)
                runCatching { notes?.saveFormDescription(draft.copy(descriptionOnSave = changed), edited) }
                state.finishDraftedForm()
            },
            defaultTags = state.newEventTags,
            eventFormConfig = config,
            expandRule = { rule, from, to -> state.expandRuleForPreview(rule, from, to) },
            ruleToNl = { rule, from -> state.ruleToNL(rule, from) },
            nlToRule = { state.ruleFromNL(it) },
            onCancel = {
                state.discardDraftedForm()
                state.returnFromChildFlow()
            },
            initialForm = initial,
            onFormChange = { form, entered, opened ->
                description = form.description
                state.draftKeeper.saveEventForm(form, entered, editing?.id, opened)
            },
            submittedEvent = editing,
            defaultStartDate = state.newEventStartDate,
            loopThrough = { state.ruleLoopThrough(it) },
            unseenIn = { state.unseenReferences(listOf(it)) },
            members = state.sharingMembers,
        )
    }
}

/** A new item on the chosen day, of the chosen kind, with the tag step's tags and their defaults, and any dragged hours. */
private fun freshForm(state: CalendarState): NewEventFormState {
    val prefill = state.newEventPrefill
    val variantRule = state.pendingParentDslRule?.takeIf { state.pendingChildRelation == ChildRelation.VARIANT }
    val defaults = state.newEventTags.defaults
    val rule = variantRule ?: defaults.defaultDslRule
    val blank = NewEventFormState(
        startDate = state.newEventStartDate ?: state.today,
        isNewItem = true,
        kind = state.newCalendarItemKind,
        tagIds = state.newEventTags.tags.map { it.id },
        parsedDslRule = rule.orEmpty(),
        whenMode = if (rule.isNullOrBlank()) WhenMode.NoRepeat else WhenMode.RepeatingRules,
    ).applyTagDefaults(defaults).let { form ->
        // The tags' hours and all day; applyTagDefaults leaves the times to its caller.
        val start = defaults.defaultStartTime ?: form.startTime
        val duration = defaults.defaultDuration ?: form.duration
        form.copy(startTime = start, duration = duration, endTime = start.plusDuration(duration).time, allDay = defaults.isAllDay ?: form.allDay)
    }
    return prefill?.let {
        blank.copy(
            title = it.title,
            startTime = it.startTime,
            duration = it.duration,
            endTime = it.startTime.plusDuration(it.duration).time,
            statedHours = setOf(HourField.Start, HourField.Duration),
            // Dragged hours stand over a tag's all day, as on the week grid's quick card.
            allDay = false,
        )
    } ?: blank
}
