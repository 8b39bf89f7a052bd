/*
 * Draws the detail pages for reminders and deadlines. Both public views pass their arguments, in
 * order, to one private page and hand it a kind-specific slot: reminders add their alert type and
 * do-not-interrupt rows, and deadlines add a ticking countdown and their links. The shared page
 * builds an EventDetailController and a repeat-editing state from it, and it loads the description
 * from the notes store off the main thread. Title, time, tag and anchor changes are sent through
 * the controller's save or saveToSeries. Dialogs and sheets are shown from local flags and drawn
 * after the scrolling column, so they lie over it.
 */
package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.cal.RuleOutput
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.help.helpTopic
import com.ralrazo.links.EventLinksPicker
import com.ralrazo.links.LinksDetailCard
import com.ralrazo.links.LinksStep
import com.ralrazo.models.visible
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.canAnchorToCompletion
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.units.Month
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.notes.notesEvent
import com.ralrazo.save.LocalStorageFull
import com.ralrazo.save.saveDescription
import com.ralrazo.models.withHours
import com.ralrazo.ui.screens.base_event.description.DescriptionEditSheet
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.TagsPickerBottomSheet
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import com.ralrazo.ui.components.tags.EventTagsField
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.otherClockFor
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.screens.base_event.description.DescriptionPreviewCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

/**
 * The page of a reminder: its time on this occurrence, done or not, how it repeats and when the
 * next one comes, how it alerts and whether it waits for a running event, its description, tags,
 * and edit and delete. Reminders have neither links nor phone numbers, nor inner events or
 * sharing.
 */
@Composable
fun ReminderDetailView(
    event: EventSeries,
    occurrence: LocalDate,
    tick: LocalTime? = null,
    sameDayTimes: List<EventInstance> = emptyList(),
    eventDates: Set<LocalDate> = emptySet(),
    availableTags: List<EventTag> = emptyList(),
    onAddTag: (String, Colour) -> EventTag? = { _, _ -> null },
    baseEvent: EventSeries? = null,
    isCompleted: Boolean = false,
    onSetCompleted: (Boolean) -> Unit = {},
    onEdit: (EventSeries) -> Unit,
    onEditOccurrence: (EventSeries) -> Unit = {},
    onEditFromHereOnward: (RuleOutput, EventSeries) -> Unit = { _, _ -> },
    onDelete: () -> Unit,
    onDeleteOccurrence: (LocalDate) -> Unit = {},
    onOpenEditor: () -> Unit = {},
    onOpenEditorForOccurrence: () -> Unit = {},
    onOpenEvent: (EventInstance) -> Unit = {},
    ruleToNL: (String, LocalDate) -> String? = { _, _ -> null },
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)? = null,
    onParseNl: (String) -> String? = { null },
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate> = { _, _, _ -> emptyList() },
    onValidateDsl: (String) -> Boolean = { true },
    findLoop: (EventSeries) -> RuleLoop? = { null },
    findStandingLoop: (EventSeries) -> RuleLoop? = { null },
    findUnseen: (EventSeries) -> List<UnseenReference> = { emptyList() },
    onClose: () -> Unit = {},
) {
    // The arguments are passed by position, so their order must match PointInTimeDetailPage's
    // parameter list. Several neighbours share a type, such as onOpenEditor and
    // onOpenEditorForOccurrence, so a swap of those would still compile.
    PointInTimeDetailPage(
        "REMINDER", event, occurrence, tick, sameDayTimes, availableTags, onAddTag, baseEvent, isCompleted,
        onSetCompleted, onEdit, onEditOccurrence, onEditFromHereOnward, onDelete, onDeleteOccurrence,
        onOpenEditor, onOpenEditorForOccurrence, onOpenEvent, ruleToNL, onParseNl, onExpandRule, onValidateDsl,
        findLoop, findStandingLoop, findUnseen, onClose,
    ) { controller ->
        // The reminder's own alert: how it alerts, and whether it waits for a running event.
        val shown = controller.currentEvent()
        Spacer(Modifier.height(18.dp))
        // The shown type is the first alert's type, or ALARM when the reminder has no alerts. Each
        // change is applied to the event as the controller held it at composition and is saved
        // through the controller.
        ReminderAlertSection(
            type = shown.alerts.firstOrNull()?.type ?: EventAlertType.ALARM,
            onTypeChange = { type -> controller.save(shown.withReminderAlertType(type)) },
        )
        // This is saved like the alert type: a copy of the controller's current event with only
        // the flag changed.
        ReminderDoNotInterruptRow(
            enabled = shown.doNotInterrupt,
            onChange = { on -> controller.save(shown.copy(doNotInterrupt = on)) },
        )
    }
}

/**
 * The page of a deadline: its due time with a live countdown, done or not, how it repeats and when
 * the next one comes, its links, description, tags, and edit and delete. Deadlines have no phone
 * numbers, inner events or sharing.
 */
@Composable
fun DeadlineDetailView(
    event: EventSeries,
    occurrence: LocalDate,
    tick: LocalTime? = null,
    sameDayTimes: List<EventInstance> = emptyList(),
    eventDates: Set<LocalDate> = emptySet(),
    availableTags: List<EventTag> = emptyList(),
    onAddTag: (String, Colour) -> EventTag? = { _, _ -> null },
    baseEvent: EventSeries? = null,
    isCompleted: Boolean = false,
    onSetCompleted: (Boolean) -> Unit = {},
    onEdit: (EventSeries) -> Unit,
    onEditOccurrence: (EventSeries) -> Unit = {},
    onEditFromHereOnward: (RuleOutput, EventSeries) -> Unit = { _, _ -> },
    onDelete: () -> Unit,
    onDeleteOccurrence: (LocalDate) -> Unit = {},
    onOpenEditor: () -> Unit = {},
    onOpenEditorForOccurrence: () -> Unit = {},
    onOpenEvent: (EventInstance) -> Unit = {},
    ruleToNL: (String, LocalDate) -> String? = { _, _ -> null },
    resolveRuleForMonth: ((String, LocalDate, Month) -> Set<LocalDate>)? = null,
    onParseNl: (String) -> String? = { null },
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate> = { _, _, _ -> emptyList() },
    onValidateDsl: (String) -> Boolean = { true },
    findLoop: (EventSeries) -> RuleLoop? = { null },
    findStandingLoop: (EventSeries) -> RuleLoop? = { null },
    findUnseen: (EventSeries) -> List<UnseenReference> = { emptyList() },
    onClose: () -> Unit = {},
    onLinksChange: (List<EventLink>) -> Unit = {},
) {
    // The links come from the event as passed in, not from the controller, so the card and picker
    // show what the caller holds as saved.
    val links = event.links
    // A null step means the links picker is closed. Both the card's manage action and the add
    // button open it on the list step.
    var linksStep by remember { mutableStateOf<LinksStep?>(null) }
    PointInTimeDetailPage(
        "DEADLINE", event, occurrence, tick, sameDayTimes, availableTags, onAddTag, baseEvent, isCompleted,
        onSetCompleted, onEdit, onEditOccurrence, onEditFromHereOnward, onDelete, onDeleteOccurrence,
        onOpenEditor, onOpenEditorForOccurrence, onOpenEvent, ruleToNL, onParseNl, onExpandRule, onValidateDsl,
        findLoop, findStandingLoop, findUnseen, onClose,
    ) { controller ->
        DeadlineCountdownLine(occurrence, controller.shownStart, isCompleted)
        Spacer(Modifier.height(18.dp))
        // The card appears only when the visible subset of links has entries. A list whose links
        // are all filtered out by visible gets the add button instead.
        if (links.visible.isNotEmpty()) {
            Box(Modifier.helpTopic("page.links")) {
                LinksDetailCard(links = links, onManage = { linksStep = LinksStep.List })
            }
        } else {
            Text(
                "+ Add Links",
                modifier = Modifier
                    .clickable(role = Role.Button) { linksStep = LinksStep.List }
                    .padding(vertical = 8.dp)
                    .helpTopic("page.links"),
                color = LocalCalendarColors.current.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
    // The picker is composed after the page, outside its scrolling column. Closing it sets the
    // step back to null, which removes it.
    linksStep?.let { step ->
        EventLinksPicker(
            step = step,
            links = links,
            contextLine = event.title,
            onStepChange = { linksStep = it },
            // The list follows the saved event, so a change the store refused is not shown.
            onLinksChange = onLinksChange,
            onClose = { linksStep = null },
        )
    }
}

/** "DUE IN 2d 3h", "OVERDUE 5m" or "COMPLETED", ticking while the page is open. */
@Composable
private fun DeadlineCountdownLine(occurrence: LocalDate, due: LocalTime, isDone: Boolean) {
    val colors = LocalCalendarColors.current
    // The first value is computed synchronously, so the first frame is already right. Because
    // produceState is keyed on occurrence, due and isDone, a change to any of them cancels this
    // loop and starts a new one. The loop also ends when the line leaves composition and its
    // coroutine is cancelled.
    val countdown by produceState(countdownNow(occurrence, due, isDone), occurrence, due, isDone) {
        while (true) {
            value = countdownNow(occurrence, due, isDone)
            // The line refreshes every second while the countdown asks for it, and otherwise every
            // 30 seconds.
            delay(if (value.ticksEverySecond) 1_000L else 30_000L)
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 18.dp).helpTopic("page.countdown"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The caption is always shown. The short label under it appears only while the item is not
        // done, and it is coloured as danger once overdue.
        PointInTimeCapsLabel(countdown.caption, colors)
        if (!countdown.isDone) {
            Text(
                countdown.shortLabel(),
                modifier = Modifier.padding(top = 6.dp),
                color = if (countdown.isOverdue) colors.danger else colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = LocalBodyFontFamily.current,
            )
        }
    }
}

/**
 * Each call reads the wall clock in the system's default time zone. countdownTo does the
 * arithmetic against the occurrence date and due time.
 */
private fun countdownNow(occurrence: LocalDate, due: LocalTime, isDone: Boolean): Countdown =
    countdownTo(occurrence, due, Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()), isDone)

/**
 * The page both point-in-time kinds share; [kindSection] adds what is the kind's own under the
 * done row.
 */
@Composable
private fun PointInTimeDetailPage(
    eyebrow: String,
    event: EventSeries,
    occurrence: LocalDate,
    tick: LocalTime?,
    sameDayTimes: List<EventInstance>,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag?,
    baseEvent: EventSeries?,
    isCompleted: Boolean,
    onSetCompleted: (Boolean) -> Unit,
    onEdit: (EventSeries) -> Unit,
    onEditOccurrence: (EventSeries) -> Unit,
    onEditFromHereOnward: (RuleOutput, EventSeries) -> Unit,
    onDelete: () -> Unit,
    onDeleteOccurrence: (LocalDate) -> Unit,
    onOpenEditor: () -> Unit,
    onOpenEditorForOccurrence: () -> Unit,
    onOpenEvent: (EventInstance) -> Unit,
    ruleToNL: (String, LocalDate) -> String?,
    onParseNl: (String) -> String?,
    onExpandRule: (String, LocalDate, LocalDate) -> List<LocalDate>,
    onValidateDsl: (String) -> Boolean,
    findLoop: (EventSeries) -> RuleLoop?,
    findStandingLoop: (EventSeries) -> RuleLoop?,
    findUnseen: (EventSeries) -> List<UnseenReference>,
    onClose: () -> Unit,
    kindSection: @Composable ColumnScope.(EventDetailController) -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The adapter drops the first EventSeries argument and reorders the other two to fit the
    // caller's (RuleOutput, EventSeries) callback. It is remembered on that callback, so its
    // identity stays the same across recompositions until the callback changes.
    val controller = rememberEventDetailController(
        event, occurrence, tick, onEdit, onEditOccurrence, onOpenEditor, onOpenEditorForOccurrence,
        remember(onEditFromHereOnward) {
            { _: EventSeries, at: RuleOutput, edited: EventSeries -> onEditFromHereOnward(at, edited) }
        },
    )
    // A deadline gets the deadline help screen, and every other kind gets the reminder one.
    DetailScreenHelpTopic(if (event.kind == CalendarItemKind.Deadline) "screen.deadline" else "screen.reminder")
    // The scope and edit-confirm prompts are composed before the page and read the controller's
    // state to decide whether to appear.
    EventDetailScopePrompt(controller)
    EventDetailEditConfirmPrompt(controller)
    // The lambda is remembered per controller, so repeat editing always reads the event's current
    // value through it. Its saves go through saveToSeries rather than save.
    val repeatEditing = rememberRepeatEditing(
        remember(controller) { { controller.currentEvent() } },
        { edited: EventSeries -> controller.saveToSeries(edited) },
        findLoop, findStandingLoop, findUnseen,
    )
    // The move prompt's second action opens the repeat sheet by setting the flag on the
    // repeat-editing state.
    EventDetailMovePrompt(controller, { repeatEditing.showRepeatSheet = true })
    // A rule with no words of its own reads as the rule itself.
    val describe: (String, LocalDate) -> String = { rule, date -> ruleToNL(rule, date) ?: rule }
    val editState = controller.editState
    val eventColor = event.eventColour.colourForTheme(LocalCalendarThemeMode.current).asComposeColor()
    // This flag gates the repeats card, the next-occurrence section, and the delete dialog's
    // single-occurrence option.
    val repeats = event.repeatsMoreThanOnce

    // These flags are held in remember without keys, so they survive recomposition for as long as
    // this page stays in composition.
    var editingTitle by remember { mutableStateOf(false) }
    var showTimePicker by remember { mutableStateOf(false) }
    var showTagPicker by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var showDescriptionEditor by remember { mutableStateOf(false) }

    // The description is read from the event's notes; blank until loaded, and with no store.
    val notesStore = LocalEventNotesStore.current
    val onStorageFull = LocalStorageFull.current
    // The text and count are keyed on the event's id and title. When either changes, they start
    // over from empty and zero until the effect below fills them.
    val descriptionText = remember(event.id, event.title) { mutableStateOf("") }
    val notesCount = remember(event.id, event.title) { mutableStateOf(0) }
    // The effect reruns when the id, title, occurrence or store changes. With no store or a blank
    // title it stops early, and the description stays empty.
    LaunchedEffect(event.id, event.title, occurrence, notesStore) {
        val store = notesStore ?: return@LaunchedEffect
        if (event.title.isBlank()) return@LaunchedEffect
        // Loading runs on Dispatchers.Default. Deadlines go through loadDeadlineNotes with the
        // occurrence, and reminders go through loadDescriptionAndNotesCount.
        withContext(Dispatchers.Default) {
            if (event.kind == CalendarItemKind.Deadline) loadDeadlineNotes(store, event, occurrence, descriptionText, notesCount)
            else loadDescriptionAndNotesCount(store, event, occurrence, descriptionText, notesCount)
        }
    }

    // The Box stacks the help button over the scrolling column and hands it the same scroll state.
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        val scroll = rememberScrollState()
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            DetailTopStrip {
                Text(
                    "Close",
                    modifier = Modifier.clickable(role = Role.Button, onClick = onClose).padding(8.dp),
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontFamily = bodyFont,
                )
            }
            // A variant names its base, and a tap opens the base on this same occurrence date.
            // Other items show the kind's eyebrow text instead.
            if (baseEvent != null) {
                VariantEyebrow(
                    baseTitle = baseEvent.title,
                    lead = "VARIANT OF",
                    onClick = { onOpenEvent(EventInstance(baseEvent, occurrence)) },
                )
            } else {
                EventEyebrow(eyebrow)
            }
            Spacer(Modifier.height(10.dp))
            // Each keystroke updates the controller's edit state. On confirm, a rename that repeat
            // editing refuses as a loop is rolled back, and any other rename is saved.
            CenteredTitle(
                title = editState.title,
                isEditing = editingTitle,
                onDoubleTap = { editingTitle = true },
                onTitleChange = { text -> controller.editState = controller.editState.copy(title = text) },
                onConfirm = {
                    editingTitle = false
                    val renamed = controller.currentEvent()
                    if (repeatEditing.refusesLoop(renamed)) {
                        // The title falls back to the event's stored title, so the refused text is
                        // not kept in the edit state.
                        controller.editState = controller.editState.copy(title = event.title)
                    } else {
                        controller.save(renamed)
                    }
                },
                modifier = Modifier.helpTopic("page.title"),
            )
            Spacer(Modifier.height(16.dp))
            EventColourDivider(color = eventColor)
            Spacer(Modifier.height(18.dp))

            // The 12-hour setting changes both the digits and whether a period suffix is shown.
            val hour12 = LocalTimePickerClock.current.uses12Hour
            val shownTime = controller.shownStart
            val anchor = editState.startAnchorOf(event)
            // original is passed only when the anchor has an override and otherClockFor returns
            // null. Since otherClock is that same call, the two are never both non-null.
            PointInTimeHero(
                occurrence = occurrence,
                time = shownTime.formatClockDigits(hour12),
                onEditTime = { showTimePicker = true },
                original = anchor.takeIf { it.hasOverride && otherClockFor(it, shownTime) == null },
                periodSuffix = shownTime.periodSuffixOrNull(hour12),
                otherClock = otherClockFor(anchor, shownTime),
            )
            TodaysTimesStrip(
                sameDayTimes,
                controller.shownAt,
                onOpenEvent,
                Modifier.padding(top = 16.dp).helpTopic("page.todays-times"),
            )
            val noun = if (event.kind == CalendarItemKind.Deadline) "deadline" else "reminder"
            // The row holds no state of its own. A tap asks the caller for the opposite of
            // isCompleted, so the row flips only once the caller passes the new value back.
            OccurrenceDoneRow(
                isDone = isCompleted,
                occurrenceLabel = formatOccurrenceShort(controller.shownAt),
                consequence = "Marks this $noun done.",
                doneConsequence = "Marked done. Tap to undo.",
                modifier = Modifier.helpTopic("page.done"),
                onToggle = { onSetCompleted(!isCompleted) },
            )
            Column(Modifier.fillMaxWidth()) {
                // The kind's own section comes first in this column, above the repeat card,
                // description and tags.
                kindSection(controller)
                if (repeats) {
                    Spacer(Modifier.height(18.dp))
                    RepeatsCardSection(repeatEditing, event, occurrence, describe, tick)
                    // Only kinds that can anchor to completion offer the next-occurrence choice.
                    // Its change is saved to the whole series.
                    if (event.kind.canAnchorToCompletion) {
                        NextOccurrenceSection(
                            kind = event.kind,
                            anchor = event.recurrenceAnchor,
                            onAnchorChange = { next -> controller.saveToSeries(controller.currentEvent().copy(recurrenceAnchor = next)) },
                        )
                    }
                }
                Spacer(Modifier.height(18.dp))
                DescriptionPreviewCard(
                    descriptionText.value,
                    Modifier.fillMaxWidth().helpTopic("page.description"),
                ) { showDescriptionEditor = true }
                Spacer(Modifier.height(18.dp))
                // A removal subtracts the tag from the passed-in event's tags and then copies that
                // list onto the controller's current event.
                EventTagsField(
                    tags = event.tags,
                    onAdd = { showTagPicker = true },
                    modifier = Modifier.fillMaxWidth().helpTopic("page.tags"),
                    onRemove = { tag -> controller.save(controller.currentEvent().copy(tags = event.tags - tag)) },
                )
            }
            Spacer(Modifier.height(24.dp))
            HorizontalDivider(color = colors.divider)
            Spacer(Modifier.height(20.dp))
            // Delete does not act at once; it only opens the confirm dialog below.
            EventEditDeleteRow(controller, colors, bodyFont, { confirmingDelete = true })
            Spacer(Modifier.height(40.dp))
        }
        DetailHelpButton(scroll)
    }

    // When the text cannot be parsed, the parse callback falls back to an empty string. When there
    // is no end date, an expansion uses its start as its end, so it covers that single day.
    RepeatEditingSheets(
        repeatEditing, event, occurrence, describe,
        { nl -> onParseNl(nl) ?: "" },
        onValidateDsl,
        { rule, from, until -> onExpandRule(rule, from, until ?: from) },
        tick,
    )
    if (showTimePicker) {
        // The picker opens on the shown start, and the anchor comes from the edit state, as in the
        // hero above.
        EventTimePickerDialog(
            initialTime = controller.shownStart,
            onDismissRequest = { showTimePicker = false },
            onTimeSelected = { picked ->
                showTimePicker = false
                val shown = controller.currentEvent()
                // A reminder's alert follows its time; a deadline keeps its own alerts.
                controller.save(
                    if (event.kind == CalendarItemKind.Reminder) shown.withReminderAlertTime(picked.time)
                    else shown.withHours(picked.time, shown.duration),
                )
            },
            date = occurrence,
            initialAnchor = editState.startAnchorOf(event),
            location = event.location,
        )
    }
    if (showTagPicker) {
        // The lookup is built from available tags plus the event's own, so a tag already on the
        // event but absent from availableTags still resolves. With associateBy, the event's copy
        // wins when ids repeat. Selected ids that match neither list are dropped.
        TagsPickerBottomSheet(
            availableTags = availableTags,
            selectedIds = event.tags.map { it.id },
            onConfirm = { ids ->
                showTagPicker = false
                val byId = (availableTags + event.tags).associateBy { it.id }
                controller.save(controller.currentEvent().copy(tags = ids.mapNotNull { byId[it] }))
            },
            onAddTag = onAddTag,
            onDismiss = { showTagPicker = false },
        )
    }
    if (showDescriptionEditor) {
        DescriptionEditSheet(
            descriptionText.value,
            { updated ->
                val store = notesStore
                // The shown text changes only when a store exists and saveDescription returns
                // true. The sheet closes in every case, so a failed save leaves the old text on
                // the page.
                if (store != null && store.saveDescription(notesEvent(event), updated, onStorageFull)) descriptionText.value = updated
                showDescriptionEditor = false
            },
            { showDescriptionEditor = false },
        )
    }
    if (confirmingDelete) {
        // An untitled item is named "this reminder" or "this deadline", taken from the lowercased
        // eyebrow. Only a repeating item gets the extra choice to delete just this occurrence,
        // labelled with its short date.
        ConfirmDeleteDialog(
            event.title.ifBlank { "this ${eyebrow.lowercase()}" },
            { onDelete(); confirmingDelete = false },
            { confirmingDelete = false },
            if (repeats) "This ${eyebrow.lowercase()} repeats." else null,
            if (repeats) ({ onDeleteOccurrence(occurrence); confirmingDelete = false }) else null,
            if (repeats) formatOccurrenceShort(controller.shownAt) else null,
        )
    }
}
