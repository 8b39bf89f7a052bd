package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.x
import org.jetbrains.compose.resources.painterResource

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus

import com.ralrazo.CalendarColors
import com.ralrazo.PlatformBackHandler
import com.ralrazo.data.EventRepository
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.help.helpTopic
import com.ralrazo.links.EventLinksPicker
import com.ralrazo.links.LinksStep
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.units.Month
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.occurrenceFolder
import com.ralrazo.phonenumbers.PhoneNumbersPicker
import com.ralrazo.phonenumbers.PhoneNumbersStep
import com.ralrazo.sharing.PhoneRequest
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.eventlink.SharedEvent
import com.ralrazo.sharing.inviteWhenLine
import com.ralrazo.sharing.lastFromName
import com.ralrazo.sharing.toChoices
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.ColourPickerSheet
import com.ralrazo.ui.components.ConfirmHoursDialog
import com.ralrazo.ui.components.CopyConflictNotices
import com.ralrazo.ui.components.PartnerCalendarNotices
import com.ralrazo.ui.components.TagsPickerBottomSheet
import com.ralrazo.ui.components.calendar_preview.AddRemoveEventsModal
import com.ralrazo.ui.components.calendar_preview.CalendarHighlight
import com.ralrazo.ui.components.calendar_preview.CalendarPreviewModal
import com.ralrazo.ui.components.calendar_preview.rememberCalendarToday
import com.ralrazo.ui.components.date_picker.SingleDatePicker
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.DurationPickerDialog
import com.ralrazo.ui.components.inputs.EventTimePickerDialog
import com.ralrazo.ui.components.notes.NewNoteSheetHost
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.new_event.ExternalCalendarsSheetHost
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.PeopleSheetHost
import com.ralrazo.ui.new_event.TimeSync
import com.ralrazo.ui.new_event.endDayOffset
import com.ralrazo.ui.screens.AddAlarmScreen
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.LocationSheetHost
import com.ralrazo.ui.screens.base_event.description.DescriptionEditSheet
import com.ralrazo.ui.screens.base_event.description.DescriptionFillPanel
import com.ralrazo.ui.screens.base_event.share.GuestListSheetHost
import com.ralrazo.ui.screens.base_event.share.InvitePeopleSheetHost
import com.ralrazo.ui.screens.base_event.share.InvitePersonSheetHost
import com.ralrazo.ui.screens.base_event.share.InviteSheetTarget
import com.ralrazo.ui.screens.base_event.share.InviteUpgradeSheet
import com.ralrazo.ui.screens.base_event.share.InvitesScreen
import com.ralrazo.ui.screens.base_event.share.InvitesWorkspace
import com.ralrazo.ui.screens.base_event.tasks.TaskSheets
import com.ralrazo.ui.screens.base_event.tasks.TasksUi
import com.ralrazo.ui.screens.calendar_view.formatEventTimeRange
import com.ralrazo.ui.sheets.AppBottomSheet
import com.ralrazo.ui.sheets.SubPanelHostState
import com.ralrazo.ui.sheets.SubPanelOverlay

/*
 * Body of the event detail view: the page layout (invite copy, wide modal card or
 * phone page) and the pickers, sheets and dialogs that open over it.
 */

@Composable
internal fun EventDetailContent(
    expanded: Boolean,
    subPanel: SubPanelHostState,
    colors: CalendarColors,
    inviteCopy: InviteCopyLook?,
    event: EventSeries,
    onClose: () -> Unit,
    heroBlock: @Composable () -> Unit,
    occurrence: LocalDate,
    eventColor: Color,
    resolveRuleForMonth: ((EventSeries, Month, LocalDate) -> Set<LocalDate>)?,
    saveToSeries: (EventSeries) -> Unit,
    matchingDates: Set<LocalDate>,
    onEdit: (EditedEvent) -> Unit,
    controller: EventDetailController,
    repository: EventRepository?,
    linkScope: CoroutineScope,
    ruleToNL: (String, LocalDate) -> String,
    notesStore: EventNotesStore?,
    sharedEventState: MutableState<SharedEvent?>,
    onRedeemCode: () -> Unit,
    sharingMembers: List<String>,
    declinedBy: Set<String>,
    onResend: (String) -> Unit,
    checkClash: (LocalDate, TimeWithDays) -> String?,
    availableTags: List<EventTag>,
    repeatEditing: RepeatEditing,
    onAddTag: (String, Colour) -> Unit,
    currentTheme: ThemeColourTransformer.Theme,
    onStorageFull: () -> Unit,
    descriptionTextState: MutableState<String>,
    alarmStateHolder: MutableState<AddAlertUiState>,
    tasksUi: TasksUi,
    onParseNl: ((String) -> Unit)?,
    onValidateDsl: ((String) -> Unit)?,
    onExpandRule: ((String, LocalDate, LocalDate) -> Unit)?,
    tick: LocalTime,
    linksCard: @Composable () -> Unit,
    phoneNumbersCard: @Composable () -> Unit,
    alertsCard: @Composable () -> Unit,
    innerEventsCard: @Composable () -> Unit,
    notesCard: @Composable () -> Unit,
    tagsBlock: @Composable () -> Unit,
    addDetailsBlock: @Composable (Int, Boolean) -> Unit,
    titleBlock: @Composable () -> Unit,
    occurrencesButton: @Composable () -> Unit,
    editDeleteRow: @Composable () -> Unit,
    showDescriptionEditorState: MutableState<Boolean>,
    detailsBlock: @Composable (Boolean, Boolean) -> Unit,
    showDatePickerState: MutableState<Boolean>,
    pendingMoveState: MutableState<LocalDate?>,
    editStateDelegate: EventDetailController,
    showStartTimePickerState: MutableState<Boolean>,
    showEndTimePickerState: MutableState<Boolean>,
    showDurationPickerState: MutableState<Boolean>,
    showAddRemoveModalState: MutableState<Boolean>,
    showCalendarPreviewState: MutableState<Boolean>,
    showLocationSheetState: MutableState<Boolean>,
    showExternalCalendarsSheetState: MutableState<Boolean>,
    externalCalendarsState: State<ExternalCalendarsOptions?>,
    exportRefreshState: MutableState<Int>,
    showInviteSheetState: MutableState<Boolean>,
    linkBusyState: MutableState<Boolean>,
    linkErrorState: MutableState<String?>,
    inviteSheetTargetState: MutableState<InviteSheetTarget?>,
    inviteAllowanceState: MutableState<InviteAllowance?>,
    showInvitesScreenState: MutableState<Boolean>,
    showInviteUpgradeState: MutableState<Boolean>,
    showAnyoneSheetState: MutableState<Boolean>,
    showPeopleSheetState: MutableState<Boolean>,
    showTagPickerState: MutableState<Boolean>,
    showColourSheetState: MutableState<Boolean>,
    pendingColourState: MutableState<Colour?>,
    showNotesSheetState: MutableState<Boolean>,
    notesRefreshState: MutableState<Int>,
    linksStepState: MutableState<LinksStep?>,
    currentLinksState: MutableState<List<String>>,
    onLinksChange: (List<String>) -> Unit,
    phoneNumbersStepState: MutableState<PhoneNumbersStep?>,
    currentPhoneNumbersState: MutableState<List<String>>,
    onPhoneNumbersChange: (List<String>) -> Unit,
    clipboard: ClipboardManager,
    eventDatesAhead: List<LocalDate>,
    today: LocalDate,
    linkNoticeState: MutableState<String?>,
    phoneRequestsState: MutableState<List<PhoneRequest>>,
    openPersonState: MutableState<com.ralrazo.sharing.eventlink.Invite?>,
    showGuestListSheetState: MutableState<Boolean>,
    showAlarmScreenState: MutableState<Boolean>,
    currentAlertsDelegate: EventDetailController,
    disabledDefaultsDelegate: EventDetailController,
) {
    // Each flag below delegates to a state the caller owns, so assigning to it here (for example
    // showDatePicker = false) writes straight through to the caller's state. No visibility state
    // lives in this function.
    var showDescriptionEditor by showDescriptionEditorState
    var showDatePicker by showDatePickerState
    var pendingMove by pendingMoveState
    // Read-only. Edits are never written back here: each picker builds a new value from editState
    // and hands it to onEdit.
    val editState by editStateDelegate
    var showStartTimePicker by showStartTimePickerState
    var showEndTimePicker by showEndTimePickerState
    var showDurationPicker by showDurationPickerState
    var showAddRemoveModal by showAddRemoveModalState
    var showCalendarPreview by showCalendarPreviewState
    var showLocationSheet by showLocationSheetState
    var showExternalCalendarsSheet by showExternalCalendarsSheetState
    val externalCalendars by externalCalendarsState
    var exportRefresh by exportRefreshState
    var showInviteSheet by showInviteSheetState
    val linkBusy by linkBusyState
    val linkError by linkErrorState
    var inviteSheetTarget by inviteSheetTargetState
    val inviteAllowance by inviteAllowanceState
    var showInvitesScreen by showInvitesScreenState
    var showInviteUpgrade by showInviteUpgradeState
    var showAnyoneSheet by showAnyoneSheetState
    var showPeopleSheet by showPeopleSheetState
    var showTagPicker by showTagPickerState
    var showColourSheet by showColourSheetState
    var pendingColour by pendingColourState
    var showNotesSheet by showNotesSheetState
    var notesRefresh by notesRefreshState
    var linksStep by linksStepState
    var currentLinks by currentLinksState
    var phoneNumbersStep by phoneNumbersStepState
    var currentPhoneNumbers by currentPhoneNumbersState
    val linkNotice by linkNoticeState
    val phoneRequests by phoneRequestsState
    var openPerson by openPersonState
    var showGuestListSheet by showGuestListSheetState
    var showAlarmScreen by showAlarmScreenState
    val sharedEvent by sharedEventState
    val descriptionText by descriptionTextState
    var alarmState by alarmStateHolder

    // Back pops an open sub-panel; enabled only on a wide screen with a sub-panel open.
    PlatformBackHandler(expanded && subPanel.isOpen) { subPanel.onBack() }

    // Wide screens leave the backdrop unpainted; otherwise the page takes the background colour.
    Box(
        modifier = Modifier.fillMaxSize().then(
            if (expanded) Modifier else Modifier.background(colors.bg),
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The invite copy takes precedence over both the wide card and the phone page. The
        // pickers, sheets and dialogs below sit outside this if/else chain, so they still open
        // over the invite copy.
        if (inviteCopy != null) {
            InviteCopyLayout(
                copy = inviteCopy,
                location = event.location?.displayText,
                isModal = expanded,
                onClose = onClose,
                heroBlock = heroBlock,
            ) {
                // All the add-detail cards are passed through unchanged, so the invite copy can
                // show the same cards as the other layouts.
                InviteCopyAddDetails(
                    linksCard, phoneNumbersCard, alertsCard, innerEventsCard, notesCard, tagsBlock, addDetailsBlock,
                )
            }
        } else if (expanded) {
            // Wide screens: a centred, size-capped card with a two-pane body.
            Box(
                modifier = Modifier.fillMaxSize().padding(26.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The max sizes are applied before fillMaxSize, so the card fills the padded
                // window only up to 1010 × 720 dp. On a smaller window it fills whatever space is
                // left inside the 26 dp padding.
                Column(
                    modifier = Modifier
                        .widthIn(max = 1010.dp)
                        .heightIn(max = 720.dp)
                        .fillMaxSize()
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.bg)
                        // Absorbs taps on the card.
                        .clickable(remember { MutableInteractionSource() }, null) {},
                ) {
                    // The title row overlays its buttons on the title column, so the close and
                    // help buttons take no vertical space of their own.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            Spacer(Modifier.height(20.dp))
                            titleBlock()
                        }
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 14.dp, end = 16.dp)
                                .size(30.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                                .clickable(onClick = onClose),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(painterResource(Res.drawable.x), "Close", Modifier.size(14.dp), colors.muted)
                        }
                        DetailHelpButtonBesideClose()
                    }
                    // The weight gives the two panes all of the card's height left below the title
                    // row.
                    Row(modifier = Modifier.weight(1f)) {
                        // The left pane has a fixed width of 400 dp and does not scroll. This is
                        // what lets the description panel below take the leftover height with a
                        // weight.
                        Column(
                            modifier = Modifier
                                .width(400.dp)
                                .fillMaxHeight()
                                .padding(horizontal = 24.dp, vertical = 18.dp),
                        ) {
                            CopyConflictNotices(
                                event,
                                Modifier.padding(bottom = 14.dp).helpTopic("page.copy-conflict"),
                            )
                            PartnerCalendarNotices(event, Modifier.padding(bottom = 14.dp))
                            heroBlock()
                            Spacer(Modifier.height(14.dp))
                            occurrencesButton()
                            Spacer(Modifier.height(14.dp))
                            // The weight stretches the description panel over the leftover height.
                            // This keeps editDeleteRow pinned to the bottom of the left pane
                            // whatever the description length.
                            DescriptionFillPanel(
                                descriptionText,
                                { showDescriptionEditor = true },
                                Modifier.weight(1f).fillMaxWidth().helpTopic("page.description"),
                            )
                            Spacer(Modifier.height(14.dp))
                            editDeleteRow()
                        }
                        Box(Modifier.width(1.dp).fillMaxHeight().background(colors.divider))
                        // The scroll state is created outside the Column so the fade overlay below
                        // can read canScrollForward from it.
                        val rightScroll = rememberScrollState()
                        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rightScroll)
                                    .padding(horizontal = 24.dp, vertical = 18.dp),
                            ) {
                                // The flag pairs here, (false, true) and (4, false) below, differ
                                // from the phone page's (true, false) and (3, true). Keep each
                                // layout's values together when changing either one.
                                detailsBlock(false, true)
                                Spacer(Modifier.height(4.dp))
                                tagsBlock()
                                Spacer(Modifier.height(20.dp))
                                addDetailsBlock(4, false)
                            }
                            // Fade at the bottom while more content is below.
                            if (rightScroll.canScrollForward) {
                                Box(
                                    Modifier
                                        .align(Alignment.BottomCenter)
                                        .fillMaxWidth()
                                        .height(30.dp)
                                        .background(
                                            Brush.verticalGradient(
                                                0f to Color.Transparent,
                                                1f to Color.Black.copy(alpha = 0.16f),
                                            ),
                                        ),
                                )
                            }
                            // This is composed last in the right pane's Box, so an open sub-panel
                            // draws over the pane's content and over the fade. The back handler
                            // above pops it only in this wide layout.
                            SubPanelOverlay(subPanel)
                        }
                    }
                }
            }
        } else {
            // This scroll state is shared with DetailHelpButton below, so the button can react to
            // the page's scroll position.
            val pageScroll = rememberScrollState()
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(pageScroll)
                    .padding(horizontal = 20.dp),
            ) {
                // The phone page orders its blocks differently from the wide card. The title comes
                // before the notices, and the occurrences button follows the add-details block
                // instead of the hero.
                DetailTopStrip()
                titleBlock()
                CopyConflictNotices(event, Modifier.padding(top = 14.dp).helpTopic("page.copy-conflict"))
                PartnerCalendarNotices(event, Modifier.padding(top = 14.dp))
                Spacer(Modifier.height(18.dp))
                heroBlock()
                detailsBlock(true, false)
                Spacer(Modifier.height(4.dp))
                tagsBlock()
                Spacer(Modifier.height(20.dp))
                addDetailsBlock(3, true)
                Spacer(Modifier.height(8.dp))
                occurrencesButton()
                Spacer(Modifier.height(24.dp))
                HorizontalDivider(color = colors.divider)
                Spacer(Modifier.height(20.dp))
                editDeleteRow()
                Spacer(Modifier.height(40.dp))
            }
            // This is composed after the scrolling Column inside the same Box, so the help button
            // draws over the page rather than scrolling with it.
            DetailHelpButton(pageScroll)
        }

        // Every picker, sheet and dialog from here on is a sibling placed after the chosen layout.
        // They therefore draw above whichever of the three layouts is showing.
        if (showDatePicker) {
            SingleDatePicker(
                occurrence,
                eventColor,
                rememberCalendarToday(),
                { showDatePicker = false },
                { picked ->
                    showDatePicker = false
                    // Picking the occurrence's own date only closes the picker. Any other date is
                    // queued for confirmation rather than moved at once.
                    if (picked != occurrence) pendingMove = picked
                },
            )
        }

        // Confirms moving the occurrence to the picked date, keeping its hours.
        pendingMove?.let { day ->
            val hours = formatEventTimeRange(currentEvent(controller))
            // A blank title falls back to "This event" in the dialog text.
            ConfirmHoursDialog(
                editState.title.ifBlank { "This event" },
                "${formatOccurrenceShort(day)}, $hours",
                "${formatOccurrenceShort(occurrence)}, $hours",
                {
                    // The move is performed before the pending date is cleared. Dismissing clears
                    // the date without moving anything.
                    controller.moveTo(day)
                    pendingMove = null
                },
                { pendingMove = null },
                true,
            )
        }

        if (showStartTimePicker) {
            // Both lambdas below capture this variable. onAnchorDateChange stores the anchor the
            // dialog reports, and onSave passes it on. It stays null when no anchor change was
            // reported.
            var resolvedStart: DateTimeAnchor? = null
            EventTimePickerDialog(
                initialTime = editState.startTime,
                dayOffsetMode = DayOffsetMode.DONT_ALLOW_DAYS,
                onDismiss = { showStartTimePicker = false },
                onSave = { picked ->
                    onEdit(editState.onStartTimePicked(occurrence, picked, resolvedStart, controller))
                    showStartTimePicker = false
                },
                anchorDate = occurrence,
                onAnchorDateChange = { resolvedStart = it },
                anchor = editState.startAnchorOf(event),
                location = event.location,
            )
        }

        // The start picker does not allow day offsets, but this end picker allows plus days, so an
        // end can fall on a later day than the occurrence.
        if (showEndTimePicker) {
            var resolvedEnd: DateTimeAnchor? = null
            // This is the day offset of the end from the occurrence, derived from the start time
            // and duration. It also shifts the picker's anchor date: if it is 1, the end picker
            // anchors on the day after the occurrence.
            val endOffset = endDayOffset(occurrence, editState.startTime, null, editState.duration)
            EventTimePickerDialog(
                initialTime = endTimeFromState(editState),
                initialEndDayOffset = TimeSync.endOffsetAsChosen(
                    endTimeFromState(editState), endOffset, editState.startTime,
                ),
                dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
                onDismiss = { showEndTimePicker = false },
                onSave = { picked ->
                    onEdit(editState.onEndTimePicked(occurrence, event, picked, resolvedEnd, controller))
                    showEndTimePicker = false
                },
                startTime = editState.startTime,
                anchorDate = occurrence.plus(endOffset, DateTimeUnit.DAY),
                onAnchorDateChange = { resolvedEnd = it },
                promptRepeat = false,
                anchor = editState.endAnchorOf(event),
                location = event.location,
            )
        }

        if (showDurationPicker) {
            DurationPickerDialog(
                editState.duration,
                { showDurationPicker = false },
                { picked ->
                    onEdit(editState.onDurationPicked(occurrence, event, picked, controller))
                    // The dialog closes only after the edited value has been handed to onEdit.
                    showDurationPicker = false
                },
                startTime = editState.startTime,
            )
        }

        // Without a rule resolver the modal never opens, even when its flag is set.
        if (showAddRemoveModal && resolveRuleForMonth != null) {
            // Resolve against the base variant when there is one.
            val trueBaseEvent = event.baseVariantEvent ?: event
            // The day additions and removals are applied to the base variant and saved through
            // saveToSeries, not through onEdit. Resolving against a different variant would save
            // changes onto the wrong series.
            AddRemoveEventsModal(
                colors,
                trueBaseEvent,
                occurrence,
                resolveRuleForMonth,
                { showAddRemoveModal = false },
                { changes ->
                    saveToSeries(trueBaseEvent.withDayChanges(changes))
                    showAddRemoveModal = false
                },
            )
        }

        if (showCalendarPreview) {
            // The highlight list is remembered per matchingDates and accent colour. With no
            // matching dates the preview gets no highlight entry at all. Otherwise each month
            // shows only the matching dates it contains.
            val highlights: List<CalendarHighlight> = remember(matchingDates, colors.accent) {
                if (matchingDates.isEmpty()) emptyList() else listOf(
                    CalendarHighlight(
                        "Matches rule",
                        colors.accent,
                        { month -> matchingDates.filter { month.contains(it) }.toSet() },
                    ),
                )
            }
            // The preview is read-only: both apply and dismiss only close it.
            CalendarPreviewModal(
                colors,
                highlights,
                occurrence,
                onDismiss = { showCalendarPreview = false },
                onApply = { showCalendarPreview = false },
            )
        }

        // The second argument is passed as null. A chosen location goes through onEdit before the
        // sheet closes.
        if (showLocationSheet) {
            LocationSheetHost(
                event.location,
                null,
                { showLocationSheet = false },
                { chosen ->
                    onEdit(controller.withLocation(chosen))
                    showLocationSheet = false
                },
            )
        }

        // The sheet needs both a repository and loaded options. While the options are still null,
        // nothing shows even though the flag is set.
        if (showExternalCalendarsSheet && repository != null) {
            externalCalendars?.let { options ->
                ExternalCalendarsSheetHost(
                    options.choices,
                    options.current,
                    options.hasOneWayAccounts,
                    { showExternalCalendarsSheet = false },
                    { selection ->
                        repository.saveExternalCalendars(event, selection)
                        // The counter is bumped after saving so that anything keyed on
                        // exportRefresh reloads the export state.
                        exportRefresh++
                        showExternalCalendarsSheet = false
                    },
                )
            }
        }

        if (showInviteSheet) {
            // An event that is not shared yet starts from empty invite choices, prefilled with the
            // last sender name.
            val choices = sharedEvent?.toChoices()
                ?: InviteChoices(ShareOptions(lastFromName()), emptyList())
            InvitePeopleSheetHost(
                choices,
                noteChoices(notesStore, event),
                event.title,
                inviteWhenLine(currentEvent(controller)),
                eventColor,
                linkBusy,
                linkError,
                {
                    // Stays open while a send is in flight.
                    if (!linkBusy) {
                        // The sheet target is cleared together with the sheet, so the next open
                        // starts without a target.
                        showInviteSheet = false
                        inviteSheetTarget = null
                    }
                },
                { picked ->
                    publishInvites(
                        linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                        sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                        showInvitesScreenState, picked,
                    )
                },
                target = inviteSheetTarget,
                sendAllowance = inviteAllowance,
                alreadyInvited = sharedEvent?.toChoices(),
            )
        }

        // The sheet is closed before the code-redeem flow starts.
        if (showInviteUpgrade) {
            InviteUpgradeSheet(
                {
                    showInviteUpgrade = false
                    onRedeemCode()
                },
                { showInviteUpgrade = false },
            )
        }

        // The anyone-link sheet needs a shared event. The flag alone does not open it.
        sharedEvent
            ?.takeIf { showAnyoneSheet }
            ?.let { shared ->
                AppBottomSheet({ showAnyoneSheet = false }, "A Link For Anyone") {
                    AnyoneLinkSheetContent(
                        shared, linkScope, controller, ruleToNL, notesStore, sharedEventState,
                        inviteAllowanceState, showAnyoneSheetState, linkBusyState, linkErrorState,
                        showInviteSheetState, inviteSheetTargetState, showInvitesScreenState,
                    )
                }
            }

        if (showPeopleSheet) {
            // Preselect the saved audience, on-calendar set and editors.
            val members = event.audience as? EventAudience.Members
            // The initial choices are rebuilt from the saved event on every composition, so the
            // sheet always opens on what is saved.
            val initialChoices = PeopleChoices(
                members?.memberIds ?: emptySet(),
                event.onCalendarOf,
                event.editableBy,
            )
            PeopleSheetHost(
                sharingMembers,
                initialChoices,
                declinedBy,
                { showPeopleSheet = false },
                { edited ->
                    applyPeopleChoices(onEdit, onResend, controller, edited)
                    showPeopleSheet = false
                },
                checkClash,
            )
        }

        // The picker receives the tag ids currently on the event. Adding a new tag goes through
        // onAddTag and does not close the picker.
        if (showTagPicker) {
            TagsPickerBottomSheet(
                availableTags,
                event.tags.map { it.id },
                { ids ->
                    applyTags(event, repeatEditing, onEdit, ids)
                    showTagPicker = false
                },
                { name, colour -> onAddTag(name, colour) },
                { showTagPicker = false },
            )
        }

        // pendingColour holds the colour being chosen while the sheet is open. Each change updates
        // it without saving.
        if (showColourSheet) {
            ColourPickerSheet(
                // The live picked value, else the event's colour for the current theme.
                pendingColour ?: event.eventColour.colourForTheme(currentTheme),
                { pendingColour = it },
                currentTheme,
                {
                    // The colour is saved only if one was actually picked. It is then cleared, so
                    // the next open starts from the event's own colour again.
                    pendingColour?.let { onEdit(controller.withColour(it, currentTheme)) }
                    pendingColour = null
                    showColourSheet = false
                },
                event.title.ifBlank { "Event" },
            )
        }

        // Finishing a note bumps notesRefresh so that readers keyed on it reload the notes.
        if (showNotesSheet) {
            NewNoteSheetHost(
                eventTitle = event.title,
                isRecurring = event.dslRule.isNotEmpty(),
                currentOccurrence = occurrenceFolder(event, occurrence),
                eventHasRecurrences = true,
                onDone = {
                    showNotesSheet = false
                    notesRefresh++
                },
                eventId = event.id,
            )
        }

        // The description editor needs a notes store. Without one the flag has no effect.
        if (showDescriptionEditor && notesStore != null) {
            DescriptionEditSheet(
                initial = descriptionText,
                onSave = { text -> onDescriptionSave(notesStore, event, onStorageFull, descriptionTextState, text) },
                onDismiss = { showDescriptionEditor = false },
            )
        }

        // A non-null step means the links picker is open, and setting it to null closes it. Each
        // change updates the local list and is also reported through onLinksChange.
        linksStep?.let { step ->
            EventLinksPicker(
                step = step,
                links = currentLinks,
                eventTitle = event.title,
                onStepChange = { linksStep = it },
                onChange = { updated ->
                    currentLinks = updated
                    onLinksChange(updated)
                },
                onDismiss = { linksStep = null },
            )
        }

        // This follows the same pattern as the links picker. A non-null step means open, and each
        // change updates the local list and is reported through onPhoneNumbersChange.
        phoneNumbersStep?.let { step ->
            PhoneNumbersPicker(
                step = step,
                numbers = currentPhoneNumbers,
                eventTitle = event.title,
                onStepChange = { phoneNumbersStep = it },
                onChange = { updated ->
                    currentPhoneNumbers = updated
                    onPhoneNumbersChange(updated)
                },
                onDismiss = { phoneNumbersStep = null },
            )
        }

        // The invites view needs a shared event. The wide layout gets the workspace, and the phone
        // layout gets a full screen.
        sharedEvent
            ?.takeIf { showInvitesScreen }
            ?.let { shared ->
                if (expanded) {
                    InvitesWorkspace(
                        shared,
                        event.title,
                        inviteWhenLine(currentEvent(controller)),
                        eventColor,
                        linkBusy,
                        linkError,
                        linkNotice,
                        phoneRequests,
                        { showInvitesScreen = false },
                        { invite -> shareInvite(event, linkNoticeState, invite) },
                        { invite -> copyInviteLink(clipboard, linkNoticeState, invite) },
                        { invite -> openPerson = invite },
                        { invite ->
                            resendInvite(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, invite,
                            )
                        },
                        { invites ->
                            removeInvites(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, invites,
                            )
                        },
                        {
                            // These callbacks choose what the invite sheet opens on, then open it.
                            // Setting the target first means the sheet opens already aimed at it.
                            inviteSheetTarget = InviteSheetTarget.Notes
                            showInviteSheet = true
                        },
                        {
                            inviteSheetTarget = InviteSheetTarget.Details
                            showInviteSheet = true
                        },
                        { name ->
                            addInvitee(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, name,
                            )
                        },
                        {
                            republishInvites(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState,
                            )
                        },
                        {
                            cancelEvent(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        {
                            stopSharing(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        { makeAnyoneLink(sharedEventState, inviteAllowanceState, showAnyoneSheetState) },
                        { link -> shareAnyoneLink(event, linkNoticeState, link) },
                        { showGuestListSheet = true },
                        { request -> approvePhoneRequest(request) },
                        { request -> declinePhoneRequest(request) },
                        eventDatesAhead,
                    )
                } else {
                    InvitesScreen(
                        shared,
                        event.title,
                        inviteWhenLine(currentEvent(controller)),
                        eventColor,
                        linkBusy,
                        linkError,
                        { showInvitesScreen = false },
                        { invite -> shareInvite(event, linkNoticeState, invite) },
                        { invite -> copyInviteLink(clipboard, linkNoticeState, invite) },
                        {
                            inviteSheetTarget = InviteSheetTarget.Notes
                            showInviteSheet = true
                        },
                        {
                            inviteSheetTarget = InviteSheetTarget.Details
                            showInviteSheet = true
                        },
                        { name ->
                            addInvitee(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, name,
                            )
                        },
                        { number ->
                            addInviteeByPhone(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState, number,
                            )
                        },
                        {
                            republishInvites(
                                shared, linkScope, linkBusyState, linkErrorState, ruleToNL, notesStore, controller,
                                sharedEventState, inviteAllowanceState, showInviteSheetState, inviteSheetTargetState,
                                showInvitesScreenState,
                            )
                        },
                        {
                            stopSharing(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        { makeAnyoneLink(sharedEventState, inviteAllowanceState, showAnyoneSheetState) },
                        { link -> shareAnyoneLink(event, linkNoticeState, link) },
                        { showGuestListSheet = true },
                        linkNotice,
                        phoneRequests,
                        { request -> approvePhoneRequest(request) },
                        { request -> declinePhoneRequest(request) },
                        { invite -> openPerson = invite },
                        {
                            cancelEvent(
                                linkScope, linkBusyState, event, sharedEventState, showInvitesScreenState,
                                linkErrorState,
                            )
                        },
                        inviteAllowance,
                    )
                }

                // This is nested inside the invites block, so the person sheet only shows while
                // the invites view does.
                openPerson?.let { person ->
                    val choices = shared.toChoices()
                    InvitePersonSheetHost(
                        person,
                        shared.invites.indexOfFirst { it.id == person.id }.coerceAtLeast(0),
                        shared.options.details,
                        { openPerson = null },
                        { draft ->
                            updateInvite(
                                choices, openPersonState, linkScope, linkBusyState, linkErrorState, ruleToNL,
                                notesStore, controller, sharedEventState, inviteAllowanceState, showInviteSheetState,
                                inviteSheetTargetState, showInvitesScreenState, draft,
                            )
                        },
                        {
                            removeInvite(
                                choices, openPersonState, person, linkScope, linkBusyState, linkErrorState, ruleToNL,
                                notesStore, controller, sharedEventState, inviteAllowanceState, showInviteSheetState,
                                inviteSheetTargetState, showInvitesScreenState,
                            )
                        },
                    )
                }

                // The guest list sheet is nested inside the invites block as well, so it opens
                // only alongside the invites view.
                if (showGuestListSheet) {
                    GuestListSheetHost(
                        shared.guestList,
                        shared.options.details.map { it.name },
                        { showGuestListSheet = false },
                        { updated ->
                            saveGuestList(
                                event, shared, showGuestListSheetState, sharedEventState, controller,
                                linkErrorState, updated,
                            )
                        },
                        eventDatesAhead,
                        eventColor,
                        today,
                    )
                }
            }

        // The alarm screen edits a copy of the alert state through alarmState. Saving also
        // receives the current links and phone numbers, since the screen can change them.
        if (showAlarmScreen) {
            AddAlarmScreen(
                alarmState,
                { alarmState = it },
                { updated ->
                    saveAlerts(
                        onEdit, onLinksChange, onPhoneNumbersChange, currentAlertsDelegate, disabledDefaultsDelegate,
                        controller, currentLinksState, currentPhoneNumbersState, showAlarmScreenState, updated,
                    )
                },
                { showAlarmScreen = false },
                currentLinks,
                phoneNumbers = currentPhoneNumbers,
            )
        }

        // The task sheets and repeat-editing sheets are always composed. They decide for
        // themselves whether anything is showing.
        TaskSheets(tasksUi, editState.startTime, editState.duration, currentLinks)

        RepeatEditingSheets(
            repeatEditing,
            event,
            occurrence,
            ruleToNL,
            onParseNl,
            onValidateDsl,
            onExpandRule,
            tick,
        )
    }
}
