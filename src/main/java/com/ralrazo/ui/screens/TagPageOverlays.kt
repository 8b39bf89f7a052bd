package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.data_classes.plus
import com.ralrazo.links.EventLinksPicker
import com.ralrazo.links.LinksStep
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventDefaultAlerts
import com.ralrazo.models.EventLink
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.components.inputs.DurationPickerDialog
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.new_event.ExternalCalendarsSheetHost
import com.ralrazo.ui.sheets.repeat.RepeatSheetHost
import com.ralrazo.ui.sheets.repeat.RepeatSheetResult
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.sheets.repeat.repeatSheetStateFor
import com.example.cal.rules.utils.ManualDates

import kotlinx.datetime.LocalTime

private val DefaultStart: LocalTime = LocalTime(9, 0)

/**
 * Hosts the pickers and sheets for the Tag page's overlays. Selections write back into the
 * parent [TagFormState]; most of them also close the overlay. Does nothing when [overlay] is null.
 */
@Composable
fun TagPageOverlays(
    overlay: TagOverlay?,
    onClose: () -> Unit,
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    overall: List<EventAlert>,
    members: List<SharingMember>,
    externalCalendars: ExternalCalendarsOptions?,
    ruleToText: (String) -> String,
    repository: EventRepository?,
) {
    when (overlay) {
        null -> Unit
        TagOverlay.StartTimePicker -> {
            // An unset default start opens the picker at 09:00.
            val initial = form.defaultStartTime ?: DefaultStart
            // The callback is keyed on form so it copies the latest form. A stale copy would
            // overwrite edits made since the overlay opened.
            val commitStart = remember(onFormChange, form, onClose) {
                { tw: TimeWithDays ->
                    onFormChange(form.copy(defaultStartTime = tw.time))
                    onClose()
                }
            }
            EventTimePickerDialog(
                initialTime = initial,
                onDismissRequest = onClose,
                onTimeSelected = commitStart,
            )
        }
        TagOverlay.EndTimePicker -> TagEndTimePicker(form, onFormChange, onClose)
        TagOverlay.DurationPicker -> {
            val initial = form.defaultDuration ?: Duration(1)
            val commitDuration = remember(onFormChange, form, onClose) {
                { d: Duration ->
                    onFormChange(form.copy(defaultDuration = d))
                    onClose()
                }
            }
            DurationPickerDialog(
                initialDuration = initial,
                onDismissRequest = onClose,
                onDurationSelected = commitDuration,
                maxDuration = Duration(99),
                startTime = form.defaultStartTime,
            )
        }
        TagOverlay.Repeat -> TagRepeatSheet(form, onFormChange, onClose, ruleToText, repository)
        is TagOverlay.Option -> TagOptionSheetHost(overlay.sheet, onClose, form, onFormChange, overall, members, externalCalendars, repository)
    }
}

/** Picks the Tag's default end time; shows nothing while the Tag has no default start time. */
@Composable
private fun TagEndTimePicker(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    onClose: () -> Unit,
) {
    val start = form.defaultStartTime
    val duration = form.defaultDuration ?: Duration(1)
    // With no default start there is nothing to measure the end from. The overlay stays selected
    // but nothing is drawn.
    if (start != null) {
        // The initial end is start plus the default duration, or Duration(1) when none is set, the
        // same fallback the duration picker uses.
        val endTime = (start + duration).time
        // The picked end time is stored as a duration in minutes after the start.
        val commitEnd = remember(form, start, onClose, onFormChange) {
            { tw: TimeWithDays ->
                val minutes = minutesFrom(start, tw.time)
                onFormChange(form.copy(defaultDuration = Duration(minutes = minutes)))
                onClose()
            }
        }
        EventTimePickerDialog(
            initialTime = endTime,
            onDismissRequest = onClose,
            onTimeSelected = commitEnd,
            endsAfter = start,
            dayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS,
        )
    }
}

/** Minutes from [start] to [end] going forward, wrapping past midnight when the end does not come
 * after the start; the same time counts as a full day. */
private fun minutesFrom(start: LocalTime, end: LocalTime): Int {
    // Integer division drops leftover seconds. Example: start 22:00, end 01:30 gives -1230, so the
    // result is 1440 - 1230 = 210 minutes; start 09:00, end 09:00 gives 0, so the result is 1440.
    val delta = (end.toSecondOfDay() - start.toSecondOfDay()) / 60
    return if (delta > 0) delta else 24 * 60 + delta
}

/** Edits the Tag's default repeat rule. The saved rule is the pattern part of the sheet's DSL, or
 * null when that is blank. */
@Composable
private fun TagRepeatSheet(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    onClose: () -> Unit,
    ruleToText: (String) -> String,
    repository: EventRepository?,
) {
    // This is seeded once from the saved rule. Edits live only in tree until onResult writes the
    // pattern back.
    var tree by remember { mutableStateOf(repeatSheetStateFor(form.defaultDslRule ?: "", ruleToText)) }
    val dataSourceNames = remember(repository) {
        // A failure reading data sources, or a null repository, leaves the sheet with no names.
        // Categories appear once each.
        runCatching { (repository?.dataSources ?: emptyList()).map { it.category }.distinct() }
            .getOrDefault(emptyList())
    }
    val tagName = form.name.ifBlank { "Tag" }
    val todayDate = today()

    RepeatSheetHost(
        eventTitle = tagName,
        startDate = todayDate,
        state = tree,
        onStateChange = { tree = it },
        onDismiss = onClose,
        onDone = remember(form, onFormChange, onClose) {
            { result: RepeatSheetResult ->
                val rule = ManualDates.split(result.dsl).pattern.trim().ifBlank { null }
                onFormChange(form.copy(defaultDslRule = rule))
                onClose()
            }
        },
        ends = null,
        onAnalyse = remember(repository) {
            { nl: String -> runCatching { repository?.parseNlRule(nl) }.getOrNull().orEmpty() }
        },
        onRuleToNl = remember(ruleToText) { { dsl: String -> runCatching { ruleToText(dsl) }.getOrDefault("") } },
        onValidateDsl = remember(repository) { { dsl: String -> repository?.isValidDslRule(dsl) ?: true } },
        availableCategories = dataSourceNames,
    )
}

/** Renders the Tag's option sheets. Writes each confirmed default back into [form] via
 * [onFormChange], then [onClose]. */
@Composable
private fun TagOptionSheetHost(
    sheet: TagOptionSheet,
    onClose: () -> Unit,
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    overall: List<EventAlert>,
    members: List<SharingMember>,
    externalCalendars: ExternalCalendarsOptions?,
    repository: EventRepository?,
) {
    when (sheet) {
        TagOptionSheet.Alarms -> TagAlertSheet(AlarmKind.Alarm, form, onFormChange, overall, onClose)
        TagOptionSheet.Notifications -> TagAlertSheet(AlarmKind.Notification, form, onFormChange, overall, onClose)
        TagOptionSheet.Links -> TagLinksSheet(form, onFormChange, onClose)
        TagOptionSheet.Locations -> {
            val initial = form.defaultLocation
            val commit = remember(form, onFormChange, onClose) {
                { location: Location? -> onFormChange(form.copy(defaultLocation = location)); onClose() }
            }
            LocationSheetHost(
                current = initial,
                repository = repository,
                onClose = onClose,
                onLocationChange = commit,
            )
        }
        TagOptionSheet.People -> {
            val excluded = form.excludedMembers
            val commit = remember(form, onFormChange, onClose) {
                { excludedIds: Set<String> ->
                    onFormChange(form.copy(excludedMembers = excludedIds))
                    onClose()
                }
            }
            SharedWithSheetHost(
                members = members,
                excluded = excluded,
                onDismiss = onClose,
                onDone = commit,
            )
        }
        TagOptionSheet.Notes -> {
            val tagName = form.name.ifBlank { "Tag" }
            val paths = form.defaultNotePaths
            val commit = remember(form, onFormChange, onClose) {
                { p: List<String> -> onFormChange(form.copy(defaultNotePaths = p)); onClose() }
            }
            DefaultNotesSheetHost(
                tagName = tagName,
                paths = paths,
                onDismiss = onClose,
                onDone = commit,
            )
        }
        TagOptionSheet.ExternalCalendar -> {
            // Without external calendar options this branch renders nothing and returns from the
            // composable.
            val opts = externalCalendars ?: return
            val choices = opts.choices
            val current = form.defaultExternalCalendars
            val hasOneWayAccounts = opts.hasOneWayAccounts
            val onCommit = remember(form, onFormChange, onClose) {
                { m: Map<String, String?> ->
                    onFormChange(form.copy(defaultExternalCalendars = m.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()))
                    onClose()
                }
            }
            ExternalCalendarsSheetHost(
                choices = choices,
                initial = current,
                hasOneWayAccounts = hasOneWayAccounts,
                onDismiss = onClose,
                onDone = onCommit,
            )
        }
    }
}

/** Edits the Tag's default links; the title above the list names the Tag. */
@Composable
private fun TagLinksSheet(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    onClose: () -> Unit,
) {
    var linksStep by remember { mutableStateOf(LinksStep.List) }
    val current = form.defaultLinks
    // The blank fallback here is "tagged" so the sentence reads "Every new tagged event…". Other
    // sheets fall back to "Tag".
    val tagName = form.name.trim().ifBlank { "tagged" }
    val dynamicTitle = "Every new $tagName event starts with these."
    EventLinksPicker(
        step = linksStep,
        links = current,
        contextLine = dynamicTitle,
        onStepChange = remember { { linksStep = it } },
        onLinksChange = remember(form, onFormChange) {
            { links: List<EventLink> -> onFormChange(form.copy(defaultLinks = links)) }
        },
        onClose = onClose,
    )
}

/**
 * The Tag-page **Alarms** / **Notifications** list, shown with [AddAlarmScreen]. [kind] selects
 * which of the Tag's two lists this is. State seeds from, and writes back to,
 * [TagFormState.alarmNotifications] and [TagFormState.disabledOverallAlerts].
 */
@Composable
private fun TagAlertSheet(
    kind: AlarmKind,
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    overall: List<EventAlert>,
    onClose: () -> Unit,
) {
    // This is seeded once for the life of this sheet. Later form updates from persist do not
    // reseed it, so in-progress edits survive recomposition.
    var state by remember { mutableStateOf(tagAlertState(kind, form, overall)) }

    fun persist(existing: Iterable<EventAlert>, disabled: Set<String>) {
        onFormChange(
            form.copy(alarmNotifications = existing.toList(), disabledOverallAlerts = disabled),
        )
    }

    AddAlarmScreen(
        state = state,
        onStateChange = { state = it },
        // Editing a default alert applies as a one-off change; anything else updates the Tag's
        // alert list. Either way the result is written back to the form.
        onSave = remember(form, onFormChange) {
            { updated ->
                val oneOff = updated.editingDefault?.let {
                    updated.applyOneOffEdit(updated.existingAlarms, updated.disabledDefaults)
                }
                val nextAlerts = oneOff?.alerts ?: applyToAlerts(updated, updated.existingAlarms)
                val nextDisabled = oneOff?.disabledDefaults ?: updated.disabledDefaults
                persist(nextAlerts, nextDisabled)
                // Land on the list showing the change, so the user sees it took effect.
                state = state.copy(
                    existingAlarms = nextAlerts,
                    screenMode = AlarmScreenMode.List,
                    editingDefault = null,
                    disabledDefaults = nextDisabled,
                )
            }
        },
        onBack = {
            persist(state.existingAlarms, state.disabledDefaults)
            onClose()
        },
        fromEvent = false,
    )
}

/** The initial alert sheet state for one of the Tag's alert lists. */
private fun tagAlertState(kind: AlarmKind, form: TagFormState, overall: List<EventAlert>): AddAlertUiState {
    val blank = AddAlertUiState(eventName = form.name.ifBlank { "Tag" })
    // Seed the list this Tag already holds, so the first Save keeps it.
    form.alarmNotifications.forEach { blank.existingAlarms.add(it) }
    // Land on the list when there is anything to show (an auto-applied default or already
    // a Tag alert); only a genuinely empty Tag opens straight into creating its first one.
    val hasList = overall.isNotEmpty() || form.alarmNotifications.isNotEmpty()
    // The list opens when there are overall defaults or existing Tag alerts. Only when both are
    // empty does it open straight into Create.
    return blank.copy(
        screenMode = if (hasList) AlarmScreenMode.List else AlarmScreenMode.Create,
        kind = kind,
        eventDuration = form.defaultDuration ?: blank.eventDuration,
        eventStartTime = form.defaultStartTime,
        eventDefaults = EventDefaultAlerts(overall = overall),
        // Restore the user's once-off "don't apply to this event" ticks from a prior visit.
        disabledDefaults = form.disabledOverallAlerts,
    )
}
