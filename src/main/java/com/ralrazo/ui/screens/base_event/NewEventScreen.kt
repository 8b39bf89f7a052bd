/*
 * Compose screen for creating or editing an event. The whole form lives in one NewEventFormState
 * that is replaced through update, never changed in place. Each field reads the current state and
 * writes a copy with its change. Most dialogs and sheets at the bottom open on flags in that
 * state, while the tag picker, place offer, rule loop and unseen references use local vars. The
 * form as shown, with any fixed title applied, is reported after each change and is what submit
 * saves. Time edits go through TimeSync, and repeat rules travel as text through the nlToRule,
 * ruleToNl and expandRule callbacks.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.EventRepositoryFactory
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.data.location.Location
import com.ralrazo.drafts.EventFormSnapshot
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.drafts.toSnapshot
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.models.NO_TAG_ID
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.EventTimeBlock
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.SavePlaceDialog
import com.ralrazo.ui.components.TagPickerBottomSheet
import com.ralrazo.ui.components.ValueRow
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday
import com.ralrazo.ui.components.date_picker.SingleDatePicker
import com.ralrazo.ui.components.inputs.DurationPickerDialog
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import com.ralrazo.ui.components.tags.EventTagsField
import com.ralrazo.ui.new_event.AllDayRow
import com.ralrazo.ui.new_event.ColourSection
import com.ralrazo.ui.new_event.DescriptionField
import com.ralrazo.ui.new_event.EndDateSection
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.EventFormHeader
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.NewEventTags
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.PeopleSheetHost
import com.ralrazo.ui.new_event.SaidTimeRow
import com.ralrazo.ui.new_event.WhichSheet
import com.ralrazo.ui.new_event.answeringZone
import com.ralrazo.ui.new_event.toChoiceQuestion
import com.ralrazo.ui.new_event.RecurrenceSection
import com.ralrazo.ui.new_event.RuleLoopSheet
import com.ralrazo.ui.new_event.SubmitButton
import com.ralrazo.ui.new_event.TimeSync
import com.ralrazo.ui.new_event.TypedDateBox
import com.ralrazo.ui.new_event.UnseenReferenceSheet
import com.ralrazo.ui.new_event.WhenMode
import com.ralrazo.ui.new_event.formatClock
import com.ralrazo.ui.new_event.formatEndTime
import com.ralrazo.ui.new_event.pickingStartDate
import com.ralrazo.ui.screens.LocationSheetHost
import com.ralrazo.ui.sheets.repeat.RepeatEnds
import com.ralrazo.ui.sheets.repeat.RepeatSheetHost
import com.ralrazo.ui.sheets.repeat.repeatSheetStateFor
import com.example.cal.rules.utils.ManualDates
import com.ralrazo.ui.visibility.VisibilitySection
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone

/**
 * The event form: title, tags, date, hours, repeat, colour and description, then the submit
 * button. It holds the form's state itself, starting from [initialForm] when a draft is resumed,
 * else from [defaultStartDate], [defaultDslRule] and [defaultTags]; every change is reported to
 * [onFormChange] with whether anything was entered and the form as it was opened.
 *
 * A submit runs through the loop and unseen-reference checks ([loopThrough], [unseenIn]); a
 * refused one opens the matching sheet, and a saved one reaches [onSave] with the draft and the
 * [submittedEvent] being edited, if any.
 */
@Composable
fun NewEventScreen(
    tags: List<EventTag>,
    repository: EventRepository = remember { EventRepositoryFactory.createDefault() },
    onAddTag: (String, Colour) -> EventTag,
    onSave: (EventDraft, EventSeries?) -> Unit,
    defaultTags: NewEventTags = NewEventTags.None,
    eventFormConfig: EventFormConfig = EventFormConfig.forCreate(),
    expandRule: (String, LocalDate, LocalDate?) -> List<LocalDate> = { _, _, _ -> emptyList() },
    ruleToNl: (String, LocalDate) -> String? = { _, _ -> null },
    nlToRule: (String) -> String? = { null },
    onCancel: () -> Unit = {},
    initialForm: RestoredForm? = null,
    onFormChange: (form: NewEventFormState, entered: Boolean, opened: EventFormSnapshot?) -> Unit = { _, _, _ -> },
    submittedEvent: EventSeries? = null,
    defaultStartDate: LocalDate? = null,
    defaultDslRule: String? = null,
    loopThrough: (EventSeries) -> RuleLoop? = { null },
    unseenIn: (EventSeries) -> List<UnseenReference> = { emptyList() },
    members: List<SharingMember> = emptyList(),
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val today = rememberCalendarToday()
    // Read once, at first composition. Typed and picked start dates and time-zone answers are all
    // worked out against this zone.
    val deviceZone = remember { TimeZone.currentSystemDefault() }
    val config = eventFormConfig

    // Built once. A resumed draft wins. Otherwise a fresh form starts on defaultStartDate or
    // today, counts as new when no submitted event is given, drops the no-tag id from the default
    // tags, and repeats only if a non-blank default rule was passed.
    val opening = remember {
        initialForm?.form ?: NewEventFormState(
            startDate = defaultStartDate ?: today,
            isNewItem = submittedEvent == null,
            title = config.fixedTitle.orEmpty(),
            tagIds = defaultTags.tags.map { it.id }.filter { it != NO_TAG_ID },
            parsedDslRule = defaultDslRule.orEmpty(),
            whenMode = if (defaultDslRule.isNullOrBlank()) WhenMode.NoRepeat else WhenMode.RepeatingRules,
        )
    }
    // A resumed draft keeps the snapshot it carries, so the form counts as opened the way it first
    // was. A fresh form snapshots its own starting state.
    val opened = remember { initialForm?.opened ?: opening.toSnapshot() }
    var state by remember { mutableStateOf(opening) }
    // Every change goes through here as a whole new state. The lambdas below read state when they
    // run, so each copy starts from the latest form.
    val update: (NewEventFormState) -> Unit = { state = it }
    // A fixed title stays what the configuration says, whatever is typed.
    val shown = if (config.fixedTitle != null) state.copy(title = config.fixedTitle) else state

    // Runs again each time the shown form changes. entered compares the shown form with the
    // opening form by equals.
    LaunchedEffect(shown) { onFormChange(shown, shown != opening, opened) }

    var pickingTag by remember { mutableStateOf(false) }
    val savedPlaces = LocalSavedPlaces.current
    var offeredPlace by remember { mutableStateOf<Location?>(null) }
    // A rule loop that submit refused. While it is set, the loop sheet is shown.
    var refusedLoop by remember { mutableStateOf<RuleLoop?>(null) }
    // The unseen references found at submit, paired with the save the button held back, so the
    // sheet can still run that save.
    var heldUnseen by remember { mutableStateOf<Pair<List<UnseenReference>, () -> Unit>?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // An optional slot from the configuration, drawn above the header.
        config.headerSlot?.invoke()
        EventFormHeader(config.formTitle, config.formSubtitle)

        // A fixed title is drawn as plain text with no input field, so it cannot be edited on this
        // screen.
        if (config.fixedTitle != null) {
            Text(config.fixedTitle, color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        } else {
            FormField(
                label = "TITLE",
                value = state.title,
                onValueChange = { update(state.copy(title = it)) },
                placeholder = "What is it?",
            )
        }

        EventTagsField(
            tags = tags.filter { it.id in state.tagIds },
            onAdd = { pickingTag = true },
            onRemove = { tag -> update(state.copy(tagIds = state.tagIds - tag.id)) },
        )

        TypedDateBox(
            date = state.startDate,
            accent = colors.accent,
            onTyped = { update(state.pickingStartDate(it, deviceZone)) },
            onOpenPicker = { update(state.copy(showStartDatePicker = true)) },
        )

        AllDayRow(allDay = state.allDay, onToggle = { update(state.copy(allDay = it)) }, colors = colors)

        // All-day events hide the whole time block, but the hours stay in state.
        if (!state.allDay) {
            // Hours left unset (group forms only) show as blanks until stated.
            fun blankUnless(field: HourField, text: String) =
                if (config.allowUnsetHours && field !in state.statedHours) "--:--" else text
            EventTimeBlock(
                startTimeText = blankUnless(HourField.Start, formatClock(state.startTime)),
                endTimeText = blankUnless(HourField.End, formatEndTime(state.startDate, state.startTime, state.pickerStartAnchor, state.duration)),
                durationText = if (config.allowUnsetHours && HourField.Duration !in state.statedHours) "--" else state.duration.toString(),
                onStartClick = { update(state.copy(showTimePicker = true)) },
                onEndClick = { update(state.copy(showEndTimePicker = true)) },
                onDurationClick = { update(state.copy(showDurationPicker = true)) },
                durationFirst = config.durationFirst,
            )
        }

        if (config.showRecurrence) {
            RecurrenceSection(
                state = state,
                onStateChange = update,
                onSubmitRecurrence = {
                    // The plain words are read into a rule; words that give none leave an error.
                    val rule = nlToRule(state.recurrenceDescription)?.takeIf { it.isNotBlank() }
                    update(
                        if (rule == null) state.copy(nlParseError = true, isParsingNl = false)
                        else state.copy(
                            parsedDslRule = rule,
                            structuredNl = ruleToNl(rule, state.startDate).orEmpty(),
                            whenMode = WhenMode.RepeatingRules,
                            showParsedResult = true,
                            nlParseError = false,
                            isParsingNl = false,
                        ),
                    )
                },
            )
            // The end date and the preview appear only once a rule exists.
            if (state.parsedDslRule.isNotBlank()) {
                EndDateSection(state = state, onStateChange = update)
                // Recomputed only when the rule, start or end changes. An exception from
                // expandRule gives an empty list, which hides the preview.
                val next = remember(state.parsedDslRule, state.startDate, state.endDate) {
                    runCatching { expandRule(state.parsedDslRule, state.startDate, state.endDate) }.getOrDefault(emptyList())
                }
                if (next.isNotEmpty()) {
                    Text(
                        "Next: " + next.take(3).joinToString(", ") { it.toString() },
                        color = colors.muted,
                        fontSize = 12.sp,
                        fontFamily = bodyFont,
                    )
                }
            }
        }

        // The colour section gets the repository as well as the state.
        if (config.showColour) ColourSection(state = state, repository = repository, onStateChange = update)

        // Shown only while the form holds a said time. inQuestion tells the row whether a
        // time-zone question is pending.
        state.saidTime?.let { said ->
            SaidTimeRow(said, inQuestion = state.timeZoneQuestion != null, onOpenQuestion = { update(state.copy(showTimeZoneQuestion = true)) })
        }
        ValueRow("PLACE", state.location?.displayText ?: "Add a place", onClick = { update(state.copy(showLocationSheet = true)) })
        // People can be chosen only when some member other than the user exists. With nobody
        // chosen, the row reads "Only you".
        if (members.any { !it.isSelf }) {
            val chosen = state.people?.canSee?.size ?: 0
            ValueRow("PEOPLE", if (chosen == 0) "Only you" else "$chosen can see", onClick = { update(state.copy(showPeopleSheet = true)) })
        }
        VisibilitySection(
            visibility = state.visibility,
            open = state.showVisibilitySection,
            onToggleOpen = { update(state.copy(showVisibilitySection = !state.showVisibilitySection)) },
            onChange = { update(state.copy(visibility = it, visibilityTouched = true)) },
        )

        DescriptionField(
            state = state,
            onStateChange = update,
            eventId = submittedEvent?.id,
            editsSavedEvent = submittedEvent != null,
        )

        SubmitButton(
            state = shown,
            submittedEvent = submittedEvent,
            availableTags = tags,
            label = config.submitLabel,
            onEventCreated = onSave,
            loopThrough = loopThrough,
            onLoop = { refusedLoop = it },
            unseenIn = unseenIn,
            onUnseen = { refs, saveAnyway -> heldUnseen = refs to saveAnyway },
        )
        // Cancel only calls onCancel; it does not clear the form state.
        Text(
            "Cancel",
            color = colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onCancel)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }

    // ── Pickers and sheets ──────────────────────────────────────────────
    if (state.showStartDatePicker) {
        // Dismiss only clears the flag. A confirmed date is applied through pickingStartDate, the
        // same as a typed one.
        SingleDatePicker(
            initialDate = state.startDate,
            accent = colors.accent,
            today = today,
            onDismiss = { update(state.copy(showStartDatePicker = false)) },
            onConfirm = { update(state.pickingStartDate(it, deviceZone)) },
        )
    }
    if (state.showTimePicker) {
        // Each picker adds its field to statedHours, which is what turns a blank into a real time
        // in the unset-hours mode.
        EventTimePickerDialog(
            initialTime = state.startTime,
            onDismissRequest = { update(state.copy(showTimePicker = false)) },
            onTimeSelected = { picked ->
                val synced = TimeSync.onStartTimeChanged(picked.time, state.duration, state.startDate, state.pickerStartAnchor)
                update(state.copy(
                    startTime = synced.startTime, endTime = synced.endTime, duration = synced.duration,
                    statedHours = state.statedHours + HourField.Start, showTimePicker = false,
                    // A time picked by hand replaces one said in another zone.
                    saidTime = null,
                ))
            },
            date = state.startDate,
            initialAnchor = state.pickerStartAnchor,
            onAnchorResolved = { update(state.copy(pickerStartAnchor = it)) },
        )
    }
    if (state.showEndTimePicker) {
        EventTimePickerDialog(
            initialTime = state.endTime,
            onDismissRequest = { update(state.copy(showEndTimePicker = false)) },
            onTimeSelected = { picked ->
                val synced = TimeSync.onEndTimeChanged(picked, state.startTime, state.startDate, state.pickerStartAnchor, state.pickerEndAnchor)
                update(state.copy(
                    startTime = synced.startTime, endTime = synced.endTime, duration = synced.duration,
                    statedHours = state.statedHours + HourField.End, showEndTimePicker = false,
                    saidTime = null,
                ))
            },
            endsAfter = state.startTime,
            date = state.startDate,
            isStart = false,
            initialAnchor = state.pickerEndAnchor,
            onAnchorResolved = { update(state.copy(pickerEndAnchor = it)) },
        )
    }
    if (state.showDurationPicker) {
        DurationPickerDialog(
            initialDuration = state.duration,
            onDismissRequest = { update(state.copy(showDurationPicker = false)) },
            onDurationSelected = { picked ->
                val synced = TimeSync.onDurationChanged(picked, state.startTime, state.startDate, state.pickerStartAnchor)
                update(state.copy(
                    startTime = synced.startTime, endTime = synced.endTime, duration = synced.duration,
                    statedHours = state.statedHours + HourField.Duration, showDurationPicker = false,
                ))
            },
            startTime = state.startTime,
        )
    }
    if (pickingTag) {
        TagPickerBottomSheet(
            tags = tags,
            selectedTagId = state.tagIds.firstOrNull() ?: NO_TAG_ID,
            onTagSelected = { id ->
                update(state.copy(tagIds = if (id == NO_TAG_ID) emptyList() else (state.tagIds + id).distinct()))
                pickingTag = false
            },
            onCreateTag = onAddTag,
            onDismiss = { pickingTag = false },
        )
    }
    if (state.showLocationSheet) {
        LocationSheetHost(
            current = state.location,
            repository = repository,
            onClose = { update(state.copy(showLocationSheet = false)) },
            onLocationChange = {
                update(state.copy(location = it, showLocationSheet = false))
                // A place not saved yet is offered to be saved under a name.
                if (it != null && savedPlaces.shouldOffer(it)) offeredPlace = it
            },
        )
    }
    // Dismissing records the refusal with savedPlaces, and confirming saves the place under the
    // typed name. Both clear the offer, which closes the dialog.
    offeredPlace?.let { place ->
        SavePlaceDialog(
            title = "Save Place",
            place = place.displayText,
            onDismiss = { savedPlaces.decline(place); offeredPlace = null },
            onConfirm = { name -> savedPlaces.save(name, place); offeredPlace = null },
        )
    }
    // Needs both the flag and a pending question. The chosen index picks one of the question's
    // choices, which answeringZone applies against the device zone.
    if (state.showTimeZoneQuestion) state.timeZoneQuestion?.let { question ->
        WhichSheet(
            question = question.toChoiceQuestion(state.saidTime, deviceZone, state.startDate),
            onDismiss = { update(state.copy(showTimeZoneQuestion = false)) },
            onChoose = { i -> update(state.answeringZone(question.choices[i], deviceZone)) },
        )
    }
    if (state.showPeopleSheet) {
        // The sheet starts from the form's choices, or from nobody chosen. Nobody is marked as
        // declined and no clash is checked.
        PeopleSheetHost(
            members = members,
            initialChoices = state.people ?: PeopleChoices(canSee = emptySet()),
            declinedBy = emptySet(),
            onDismiss = { update(state.copy(showPeopleSheet = false)) },
            onSave = { update(state.copy(people = it, showPeopleSheet = false)) },
            checkClash = { null },
        )
    }
    if (state.showRepeatSheet) {
        // The sheet opens on the form's rule and its ends; Done writes them back to the form.
        var repeatState by remember { mutableStateOf(repeatSheetStateFor(ManualDates.join(state.parsedDslRule, state.manualOverridesDsl)) { ruleToNl(it, state.startDate).orEmpty() }) }
        RepeatSheetHost(
            eventTitle = state.title,
            startDate = state.startDate,
            state = repeatState,
            onStateChange = { repeatState = it },
            onDismiss = { update(state.copy(showRepeatSheet = false)) },
            onDone = { result ->
                val split = ManualDates.split(result.dsl)
                update(state.copy(
                    parsedDslRule = split.pattern, manualOverridesDsl = split.manual, startDate = result.startDate,
                    endDate = result.ends?.endDate, occurrenceLimit = result.ends?.occurrenceLimit,
                    structuredNl = ruleToNl(split.pattern, result.startDate).orEmpty(), showParsedResult = split.pattern.isNotBlank(),
                    whenMode = WhenMode.RepeatingRules, showRepeatSheet = false,
                ))
            },
            ends = RepeatEnds(endDate = state.endDate, occurrenceLimit = state.occurrenceLimit),
            onAnalyse = { nl -> nlToRule(nl).orEmpty() },
            onRuleToNl = { dsl -> ruleToNl(dsl, state.startDate).orEmpty() },
            expandPreview = { dsl, start -> runCatching { expandRule(dsl, start, null) }.getOrDefault(emptyList()) },
            startTime = state.startTime,
        )
    }
    // The first callback only clears the loop; the second also opens the repeat sheet so the rule
    // can be changed.
    refusedLoop?.let { loop ->
        RuleLoopSheet(
            loop,
            { rule, from -> ruleToNl(rule, from).orEmpty() },
            { refusedLoop = null },
            { refusedLoop = null; update(state.copy(showRepeatSheet = true)) },
        )
    }
    // Save anyway clears the sheet before running the held save, while changing the rule opens the
    // repeat sheet instead.
    heldUnseen?.let { (refs, saveAnyway) ->
        UnseenReferenceSheet(
            refs = refs,
            ruleToNL = { rule, from -> ruleToNl(rule, from).orEmpty() },
            onSaveAnyway = { heldUnseen = null; saveAnyway() },
            onChangeRule = { heldUnseen = null; update(state.copy(showRepeatSheet = true)) },
            onClose = { heldUnseen = null },
        )
    }
}
