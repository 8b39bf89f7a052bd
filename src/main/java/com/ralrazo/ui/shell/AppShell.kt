package com.ralrazo.ui.shell

import com.ralrazo.ui.new_event.LocalMemberNames
import com.ralrazo.ui.new_event.NewEventTagStep
import com.ralrazo.ui.new_event.AttachToContainingEventSheet
import androidx.compose.runtime.rememberCoroutineScope
import com.ralrazo.background.DesktopBackgroundSync
import com.ralrazo.background.LocalBackgroundSyncPlatform
import com.ralrazo.calendarsync.AccountSyncEngine
import com.ralrazo.calendarsync.EventSyncResult
import com.ralrazo.calendarsync.syncAllAccounts
import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.sharing.receivedEventLinks
import java.io.File
import com.ralrazo.ui.screens.base_event.NewEventTab
import com.ralrazo.ui.screens.base_event.inner_events.InnerEventDetailScreen
import com.ralrazo.ui.screens.event_group.EventGroupDetailTab
import com.ralrazo.ui.screens.event_group.RotaDetailTab
import com.ralrazo.ui.screens.NotificationHistoryScreen
import com.ralrazo.ui.screens.NotesSettingsScreen
import com.ralrazo.ui.screens.DataSourceSettingsScreen
import com.ralrazo.ui.screens.SyncServerScreen
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.ui.calendar.LocalScheduledZoneChange
import com.ralrazo.ui.calendar.zoneChangesOn
import com.ralrazo.CalendarLabelRef
import com.ralrazo.CanPutBackRef
import com.ralrazo.DeleteElsewhereRef
import com.ralrazo.DestinationsForRef
import com.ralrazo.ReplaceTasksRef
import com.ralrazo.ResolveConflictRef
import com.ralrazo.ReviewPositionRef
import com.ralrazo.SetTaskTickedRef
import com.ralrazo.StopReviewingChangesRef
import com.ralrazo.TaskTicksOnRef
import com.ralrazo.models.EventTasks
import com.ralrazo.ui.components.CopyConflictHost
import com.ralrazo.ui.components.DeleteElsewhereHost
import com.ralrazo.ui.components.LocalCopyConflicts
import com.ralrazo.ui.components.LocalDeleteElsewhere
import com.ralrazo.ui.screens.base_event.tasks.LocalTaskActions
import com.ralrazo.ui.screens.base_event.tasks.TaskActions
import com.ralrazo.ui.LocalAppEventDefaults
import com.ralrazo.ui.components.date_picker.LocalPickerEvents
import com.ralrazo.ui.components.date_picker.PickerEvents
import com.ralrazo.applaunch.DesktopAppCatalog
import com.ralrazo.applaunch.LocalAppCatalog
import com.ralrazo.notes.DesktopNoteApps
import com.ralrazo.notes.LocalNoteApps
import com.example.cal.RuleOutput
import com.ralrazo.models.EventSeries
import com.ralrazo.save.saveNewEvent
import com.ralrazo.save.EveryEventAnswer
import com.ralrazo.save.answerEveryEventPrompt
import com.ralrazo.save.hostEveryEventPrompt
import com.ralrazo.ui.components.EveryEventPromptDialog
import com.ralrazo.ui.components.EditScopeDialog
import com.ralrazo.ui.screens.base_event.formatOccurrenceShort
import com.ralrazo.ui.calendar.LocalSaveEventHours
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.screens.calendar_view.week_view.LocalQuickSaveEvent
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.OverlayTabs
import com.ralrazo.Tab
import com.ralrazo.alertaction.DesktopContactPicker
import com.ralrazo.alertaction.LocalContactPicker
import com.ralrazo.applyOrientationPolicy
import com.ralrazo.data.location.LocalSavedPlaces
import com.ralrazo.feedback.SendFeedbackScreen
import com.ralrazo.help.AllHelpScreen
import com.ralrazo.help.HelpGuide
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.HelpModeState
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.help.helpScreenNameFor
import com.ralrazo.help.helpTopicFor
import com.ralrazo.loadHelpContent
import com.ralrazo.notes.EventNotesStore
import com.ralrazo.notes.LocalEventNotesStore
import com.ralrazo.logger.viewer.DesktopLogsViewerHost
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.syncAfterPairingSafely
import com.ralrazo.ui.LocalRuleModelWarmUp
import com.ralrazo.ui.RuleModelWarmUp
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.LocalWindowTier
import com.ralrazo.ui.adaptive.WindowTier
import com.ralrazo.ui.adaptive.ProvideWindowTier
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.AboutScreen
import com.ralrazo.ui.screens.AppUpdateScreen
import com.ralrazo.ui.screens.BackupSettingsScreen
import com.ralrazo.ui.screens.CalendarSyncScreen
import com.ralrazo.ui.screens.linkeddevices.LinkedDevicesScreen
import com.ralrazo.ui.screens.ColoursScreen
import com.ralrazo.ui.screens.CountrySettingsScreen
import com.ralrazo.ui.screens.DefaultAlertsScreen
import com.ralrazo.ui.screens.DraftsScreen
import com.ralrazo.ui.screens.EventsScreen
import com.ralrazo.ui.screens.IcsImportPreviewScreen
import com.ralrazo.ui.screens.LicencesScreen
import com.ralrazo.ui.screens.MoreScreen
import com.ralrazo.ui.screens.NotificationSettingsScreen
import com.ralrazo.ui.screens.OtherNamesScreen
import com.ralrazo.ui.screens.SavedPlacesScreen
import com.ralrazo.ui.screens.SettingsScreen
import com.ralrazo.ui.screens.SetupWizardScreen
import com.ralrazo.ui.screens.setup_wizard.DefaultAlertsIntroScreen
import com.ralrazo.ui.screens.TagsScreen
import com.ralrazo.ui.screens.ZoneChangeScreen
import com.ralrazo.ui.screens.base_event.EventDetailScreen
import com.ralrazo.ui.screens.calendar_view.CalendarScreen
import com.ralrazo.ui.screens.developer.LogsScreen
import com.ralrazo.ui.screens.entitlements.RedeemCodeScreen
import com.ralrazo.ui.screens.event_group.EventGroupWizard
import com.ralrazo.ui.screens.invite.ReceivedInviteHost
import com.ralrazo.ui.screens.invite.WaitingInvitesScreen
import com.ralrazo.ui.screens.scan.ScanAnythingHost
import com.ralrazo.ui.screens.sharing.SharingFlow
import com.ralrazo.ui.screens.sharing.rememberPairingFlow

/**
 * The app's shell: the screen of [CalendarState.currentTab], with overlay tabs drawn over the
 * screen they were opened from, and the way between Calendar, Events and More.
 *
 * Also provides what the screens read from the composition: the window tier, help mode, the
 * logs viewer, the contact picker, the saved places, the notes store, the rule-model warm-up,
 * the manual sync, the saving of hours dragged on the grids and of quick-created events, the
 * desktop's app and note-app lists, the app's default alerts, the date pickers' events, the
 * tasks' actions, the copy-conflict dialog, deleting from other calendars and the scheduled zone
 * switches.
 */
@Composable
internal fun AppShell(state: CalendarState, notes: EventNotesStore? = null) {
    // Colours set the shell's backgrounds, and the theme mode is a key for the quick-save lambda
    // below, so a theme change rebuilds that lambda with the new mode.
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current
    // Keyed on nothing, so each of these hosts is made once and lives for as long as the shell
    // stays in the composition.
    val help = remember { HelpModeState() }
    val logsHost = remember { DesktopLogsViewerHost() }
    val contactPicker = remember { DesktopContactPicker() }
    val appCatalog = remember { DesktopAppCatalog() }
    val noteApps = remember { DesktopNoteApps() }
    // The scope is tied to the shell's place in the composition, so Compose cancels the background
    // sync's coroutines when the shell leaves.
    val syncScope = rememberCoroutineScope()
    // Background sync while the app runs: every account's sync pass, at the times the setting gives.
    val backgroundSync = remember(state) {
        // Rebuilt only for a new state. settingChanged is called once at creation, so the sync
        // reads the current setting at once rather than waiting for the next change. runSync
        // counts only events written by Ok results: two accounts writing 3 and 5, with a third
        // failing, give 8. The events are refreshed before the count is returned, so the grids
        // show what was written.
        DesktopBackgroundSync(
            scope = syncScope,
            setting = { state.repository.backgroundSyncSetting },
            runSync = {
                val results = syncAllAccounts(state.repository, AccountSyncEngine(state.repository).eventSyncs)
                state.refreshEvents()
                results.values.sumOf { (it as? EventSyncResult.Ok)?.written ?: 0 }
            },
            notesShared = { state.events.values.flatten().any { state.repository.notesSharedWith(it.event.id).isNotEmpty() } },
            invitesHeld = { receivedEventLinks().isNotEmpty() },
            recordFile = File(AppDataFolder.root(), "background-sync.txt"),
        ).also { it.settingChanged() }
    }
    // Read again whenever the defaults are saved.
    val appDefaults = remember(state, state.appDefaultsRevision) { state.repository.appEventDefaults }
    // Date pickers load their events through state.loadRange, the same range loading the rest of
    // the state uses.
    val pickerEvents = remember(state) { PickerEvents(state::loadRange) }
    // The zone switches the user scheduled, as the day and week grids draw them.
    val zoneChanges = remember(state.userTimeZonePeriods) { zoneChangesOn(state.userTimeZonePeriods) }
    // Only wraps the repository call, so the rule models warm up when a screen asks for it, not
    // when the shell opens.
    val warmUp = remember(state) { RuleModelWarmUp { state.repository.warmUpRuleModels() } }
    // Help content is read once per shell.
    LaunchedEffect(help) { runCatching { loadHelpContent(help) } }
    // Every screen below reads these locals instead of taking them as parameters. The member-name
    // map is rebuilt on each recomposition, and associate keeps the last display name when two
    // members share an id.
    CompositionLocalProvider(
        LocalHelpMode provides help,
        LocalLogsViewerHost provides logsHost,
        LocalContactPicker provides contactPicker,
        LocalRuleModelWarmUp provides warmUp,
        LocalSavedPlaces provides state.savedPlaces,
        LocalEventNotesStore provides notes,
        LocalSyncNow provides { syncAfterPairingSafely() },
        LocalSaveEventHours provides remember(state) { saveHoursThrough(state) },
        LocalQuickSaveEvent provides remember(state, theme) { { draft: EventDraft -> state.saveNewEvent(draft, theme) } },
        LocalAppCatalog provides appCatalog,
        LocalMemberNames provides state.sharingMembers.associate { it.memberId to it.displayName },
        LocalBackgroundSyncPlatform provides backgroundSync,
        LocalNoteApps provides noteApps,
        LocalAppEventDefaults provides appDefaults,
        LocalPickerEvents provides pickerEvents,
        LocalTaskActions provides remember(state) { taskActionsOf(state) },
        LocalCopyConflicts provides remember(state) { copyConflictsOf(state) },
        LocalDeleteElsewhere provides remember(state) { deleteElsewhereOf(state) },
        LocalScheduledZoneChange provides zoneChanges,
    ) {
        // LocalWindowTier is only provided inside this block, so the tier must be read here and
        // not above it.
        ProvideWindowTier(Modifier.fillMaxSize().background(colors.bg)) {
            val tier = LocalWindowTier.current
            // The desktop has no orientation host, so the policy's answer goes nowhere.
            SideEffect { applyOrientationPolicy(tier, state, null) }
            val tab = state.currentTab
            // Read here, so a change of the setting runs the side effect again.
            val buttonsShown = state.helpButtonsShown
            // The help fields are written after composition and not during it, so recomposing
            // never writes state partway through a frame.
            SideEffect {
                help.tabTopic = helpTopicFor(tab, state.calendarViewMode)
                help.screenName = helpScreenNameFor(tab, state.calendarViewMode)
                help.buttonsShown = buttonsShown
            }
            // An overlay tab is drawn over the tab it was opened from.
            val overlay = tab in OverlayTabs
            // Keeping the opening tab composed underneath keeps its screen state when the overlay
            // closes.
            val primary = if (overlay) state.returnTab else tab
            Row(Modifier.fillMaxSize()) {
                // The setup wizard takes the whole window, with no way out to the three places
                // until onComplete moves to Calendar.
                if (primary != Tab.SetupWizard) ShellNav(state, primary)
                // This tests tab, not primary, so an overlay opened from Calendar or Events hides
                // the tag filters. They also appear only in the Expanded tier.
                if (tier == WindowTier.Expanded && (tab == Tab.Calendar || tab == Tab.Events)) ShellTagFilters(state)
                // weight(1f) gives the screen the width left after the nav and the filters.
                HelpLayer(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    screenTopic = help.screenTopic,
                ) {
                    // The primary screen is drawn first, so the overlay and the dialogs below are
                    // drawn on top of it.
                    TabScreen(state, primary)
                    if (overlay) {
                        // The solid background hides the primary screen but keeps it composed
                        // beneath.
                        Box(Modifier.fillMaxSize().background(colors.bg)) {
                            TabScreen(state, tab)
                        }
                    }
                    // The tag step for a new event is drawn over whatever tab is showing.
                    if (state.showTagPickerForNewEvent) NewEventTagStep(state)
                    // A whole-series save over customised days waits here for its answer.
                    DisposableEffect(state) { onDispose(state.hostEveryEventPrompt()) }
                    // The dialog's three callbacks are positional, in this order: overwrite the
                    // customised days, let them keep their own values, or cancel. Each answer goes
                    // back through answerEveryEventPrompt.
                    state.pendingWholeSeriesSave?.let { pending ->
                        EveryEventPromptDialog(
                            pending.eventName, pending.counts,
                            { state.answerEveryEventPrompt(EveryEventAnswer.Overwrite) },
                            { state.answerEveryEventPrompt(EveryEventAnswer.KeepTheirOwn) },
                            { state.answerEveryEventPrompt(EveryEventAnswer.Cancel) },
                        )
                    }
                    // A new event saved inside another's hours: attach it or keep it separate.
                    state.pendingAttachOffer?.let { offer ->
                        AttachToContainingEventSheet(offer.containing, state::dismissAttachOffer, state::acceptAttachOffer)
                    }
                    // A shift changed on one rota day: every day, or just that one.
                    state.shiftDayEdit?.let { asked ->
                        EditScopeDialog(
                            asked.shift.title, formatOccurrenceShort(asked.date),
                            state::editShiftEveryDay, state::editShiftJustOneDay, state::dismissShiftDayEdit,
                        )
                    }
                    // Once setup is done, the one-time introduction to default alerts covers the calendar.
                    if (state.showDefaultAlertsIntro && tab == Tab.Calendar) {
                        // This tests tab == Calendar exactly, so the introduction does not show
                        // while an overlay is open.
                        Box(Modifier.fillMaxSize().background(colors.bg)) { DefaultAlertsIntroScreen(state) }
                    }
                }
            }
        }
    }
}

/**
 * Lands hours dragged on the day and week grids: on this occurrence alone, or on the whole
 * series.
 */
private fun saveHoursThrough(state: CalendarState): (EventSeries, RuleOutput, EventSeries, Boolean) -> Unit =
    { base, at, edited, justThisOne ->
        if (justThisOne) state.applyEditToSingleOccurrence(base, at, edited)
        else state.applyEditToWholeSeries(base, edited)
    }

/** Reading, ticking and replacing an event's tasks through the state. */
private fun taskActionsOf(state: CalendarState): TaskActions {
    // The refs are made once for each remember(state) in AppShell, and the lambdas below only
    // forward to them.
    val ticksOn = TaskTicksOnRef(state)
    val setTicked = SetTaskTickedRef(state)
    val replace = ReplaceTasksRef(state)
    return TaskActions(
        ticksOn = { key -> ticksOn(key) },
        setTicked = { series, key, taskId, ticked -> setTicked(series, key, taskId, ticked) },
        // A missing task list is stored as an empty one.
        replace = { eventId, tasks -> replace(eventId, tasks ?: EventTasks()) },
    )
}

/** The copy-conflict dialog's view of the state: the conflicts, their calendars and resolving. */
private fun copyConflictsOf(state: CalendarState): CopyConflictHost {
    // The label and put-back refs work on state.externalDeletes, while resolving, position and
    // stopping review go through state itself.
    val label = CalendarLabelRef(state.externalDeletes)
    val canPutBack = CanPutBackRef(state.externalDeletes)
    val resolve = ResolveConflictRef(state)
    val position = ReviewPositionRef(state)
    val stopReviewing = StopReviewingChangesRef(state)
    // conflictsFor gives an empty list for an event with no recorded conflicts, so the dialog
    // never has to deal with null.
    return CopyConflictHost(
        conflictsFor = { eventId -> state.copyConflicts[eventId].orEmpty() },
        calendarLabel = { copy -> label(copy) },
        canPutBack = { conflict, ours -> canPutBack(conflict, ours) },
        resolve = { conflict, choice -> resolve(conflict, choice) },
        position = { eventId -> position(eventId) },
        decideLater = { stopReviewing() },
    )
}

/**
 * Deleting an event from the calendars its copies live in; the phone's calendar is reached by
 * turning on the OS calendar sync first.
 */
private fun deleteElsewhereOf(state: CalendarState): DeleteElsewhereHost {
    // Both refs are built over state.externalDeletes, and the host only forwards to them.
    val destinations = DestinationsForRef(state.externalDeletes)
    val deleteElsewhere = DeleteElsewhereRef(state.externalDeletes)
    // allowPhone turns on OS calendar sync before it runs the continuation, so by the time then()
    // runs the phone's calendar is already switched on.
    return DeleteElsewhereHost(
        destinationsFor = { eventId -> destinations(eventId) },
        deleteElsewhere = { eventId, copies, occurrence -> deleteElsewhere(eventId, copies, occurrence) },
        allowPhone = { then ->
            state.enableOsCalendarSync()
            then()
        },
    )
}

/** The three places of the app, as [Tab.isUnderMore] groups them. */
@Composable
private fun ShellNav(state: CalendarState, primary: Tab) {
    // A fixed 92 dp column. The sync arrows sit under the three places.
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .width(92.dp)
            .fillMaxHeight()
            .background(colors.surface)
            .padding(vertical = 16.dp, horizontal = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Selection follows primary, so Calendar stays highlighted while an overlay opened from it
        // is showing.
        NavItem("Calendar", primary == Tab.Calendar) { state.navigateTo(Tab.Calendar) }
        NavItem("Events", primary == Tab.Events) { state.navigateTo(Tab.Events) }
        // More's highlight comes from state.showsMore, not from comparing primary, so it can stay
        // lit on screens reached through More.
        NavItem("More", state.showsMore) { state.navigateTo(Tab.More) }
        ShellSyncArrows()
    }
}

/**
 * A place in the nav column. Selected items get an accent fill at 14% alpha, an accent border and
 * bold accent text. Unselected items keep a 1 dp border in the surface colour, so selecting one
 * never shifts the layout. The test tag is the label with a prefix, for example "nav.Events".
 */
@Composable
private fun NavItem(label: String, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) colors.accent.copy(alpha = 0.14f) else colors.surface, shape)
            .border(1.dp, if (selected) colors.accent else colors.surface, shape)
            .clickable(onClick = onClick)
            .a11yLabel(label, Role.Tab)
            .testTag("nav.$label")
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) colors.accent else colors.muted,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalBodyFontFamily.current,
        )
    }
}

/** The screen of [tab]. */
@Composable
private fun TabScreen(state: CalendarState, tab: Tab) {
    // Tabs not listed here fall to else and draw nothing. Tabs that need state which is null at
    // the time, such as a missing wizard, selection or import, also draw nothing.
    when (tab) {
        // Finishing setup always lands on Calendar.
        Tab.SetupWizard -> SetupWizardScreen(state, onComplete = { state.navigateTo(Tab.Calendar) })
        Tab.Backup -> BackupSettingsScreen(state)
        Tab.Calendar -> CalendarScreen(state)
        Tab.Events -> EventsScreen(state)
        // The wizard exists only once it has been started on the state, and cancelling goes
        // through the state so it can clear it.
        Tab.NewEventGroup -> state.eventGroupWizard?.let { wizard ->
            EventGroupWizard(
                state,
                wizard,
                LocalCalendarThemeMode.current,
                onCancel = { state.cancelEventGroupWizard() },
            )
        }
        // selectedEventDetail is split into the event and the occurrence that was opened. Deleting
        // goes back to returnTab after the delete. resolveRuleForMonth expands from the rule's
        // start up to the month's last day and keeps only dates inside the month. For example, a
        // weekly rule starting two months earlier gives only this month's dates, as a set.
        Tab.EventDetail -> state.selectedEventDetail?.let { (event, occurrence) ->
            EventDetailScreen(
                eventId = event.id,
                occurrence = occurrence,
                events = state.events,
                availableTags = state.tags,
                onEdit = { state.updateEvent(it.id, it) },
                onLinksChange = state::replaceLinks,
                onPhoneNumbersChange = state::replacePhoneNumbers,
                onEditOccurrence = { base, day, edited -> state.applyEditToSingleOccurrence(base, day, edited) },
                onEditFromHereOnward = state::applyEditFromOccurrenceOnward,
                onDelete = { id ->
                    state.deleteEvent(occurrence, id)
                    state.currentTab = state.returnTab
                },
                findEventById = state::findRawEvent,
                onDeleteKeepingVariants = { id ->
                    state.deleteEventKeepingVariants(occurrence, id)
                    state.currentTab = state.returnTab
                },
                onDeleteOccurrence = { id, day -> state.deleteOccurrence(day, id) },
                onSetCompleted = { id, day, done -> state.setOccurrenceCompleted(id, day, done) },
                onOpenEditor = state::startEditingEvent,
                onAddVariant = state::startCreatingVariant,
                onOpenEvent = { state.openEventDetail(it) },
                onInnerEventClick = { inner -> state.openInnerEventDetail(inner, event) },
                onAddInnerEvent = state::startCreatingInnerEvent,
                ruleToNL = { rule, day -> state.ruleToNL(rule, day) },
                onOpenEditorForOccurrence = { base, day -> state.editSingleOccurrence(base, day) },
                resolveRuleForMonth = { rule, from, month ->
                    state.expandRuleForPreview(rule, from, null, month.lastDay()).filter { it in month }.toSet()
                },
                onParseNl = state::ruleFromNL,
                onExpandRule = { rule, from, until -> state.expandRuleForPreview(rule, from, null, until) },
                onValidateDsl = state::isValidDslRule,
                findLoop = state::ruleLoopThrough,
                findStandingLoop = state::standingRuleLoop,
                findUnseen = { state.unseenReferences(listOf(it)) },
                onClose = { state.currentTab = state.returnTab },
                onOpenDefaultAlerts = { state.openDefaultAlerts() },
                onRedeemCode = { state.navigateTo(Tab.RedeemCode) },
                repository = state.repository,
            )
        }
        // New events, groups and rotas manage their own screens from the state.
        Tab.NewEvent -> NewEventTab(state)
        Tab.EventGroupDetail -> EventGroupDetailTab(state)
        Tab.RotaDetail -> RotaDetailTab(state)
        // Opening the outer event and deleting both use the inner event's occurrence date, so the
        // outer detail opens on the day the inner event belongs to.
        Tab.InnerEventDetail -> state.selectedInnerEventDetail?.let { detail ->
            InnerEventDetailScreen(
                detail,
                onClose = { state.currentTab = state.returnTab },
                onOpenOuter = { state.openEventDetail(it, detail.inner.occurrenceDate) },
                onEdit = state::startEditingInnerEvent,
                onDelete = {
                    state.deleteEvent(detail.inner.occurrenceDate, detail.inner.event.id)
                    state.currentTab = state.returnTab
                },
            )
        }
        // Import preview and received invites show only while the state holds the file or invite.
        Tab.IcsImportPreview -> state.icsFileImport?.let { IcsImportPreviewScreen(state, it) }
        Tab.ReceivedInvite -> state.receivedInvite?.let { ReceivedInviteHost(state, it) }
        Tab.More -> MoreScreen(state)
        // The time is read on each composition, so draft ages are as of the last recomposition. A
        // removal can be undone until it settles and is released.
        Tab.Drafts -> DraftsScreen(
            drafts = state.draftBook.all,
            nowMillis = System.currentTimeMillis(),
            onResume = { state.resumeDraft(it) },
            onRemove = state::removeDraft,
            onUndoRemove = state::restoreRemovedDraft,
            onRemovalSettled = state::releaseRemovedDraft,
        )
        // Waiting invites are judged against the state's today.
        Tab.WaitingInvites -> WaitingInvitesScreen(state, state.today)
        Tab.OtherNames -> OtherNamesScreen(state)
        Tab.AppUpdate -> AppUpdateScreen(state)
        // The same update screen, switched to alpha updates.
        Tab.AlphaUpdate -> AppUpdateScreen(state, alpha = true)
        Tab.About -> AboutScreen(state)
        Tab.Licences -> LicencesScreen(state)
        Tab.Settings -> SettingsScreen(state)
        Tab.Tags -> TagsScreen(state)
        Tab.SavedPlaces -> SavedPlacesScreen()
        Tab.ZoneChange -> ZoneChangeScreen(state)
        Tab.NotificationSettings -> NotificationSettingsScreen(state)
        Tab.DefaultAlerts -> DefaultAlertsScreen(state)
        Tab.CountrySettings -> CountrySettingsScreen(state)
        // A scanned code or the type-a-code choice is handed over from ScanAnything. The consumed
        // callbacks clear them, so returning to Sharing later does not act on them again. The
        // pairing flow is remembered inside this branch, so leaving the tab drops it.
        Tab.Sharing -> SharingFlow(
            flow = rememberPairingFlow(),
            onLeave = { state.navigateTo(Tab.More) },
            arriving = state.pendingScannedCode,
            onArrivalConsumed = { state.pendingScannedCode = null },
            typeCode = state.typeCodeOnArrival,
            onTypeCodeConsumed = { state.typeCodeOnArrival = false },
            onRedeemCode = { state.navigateTo(Tab.RedeemCode) },
        )
        // The code screen always goes back to More, even when it was opened from Sharing or event
        // detail.
        Tab.RedeemCode -> RedeemCodeScreen(onBack = { state.navigateTo(Tab.More) })
        // Each path sets what Sharing reads (a found code, or the type-instead flag) before
        // navigating, so the field is set when the Sharing branch first composes.
        Tab.ScanAnything -> ScanAnythingHost(
            onFound = {
                state.pendingScannedCode = it
                state.navigateTo(Tab.Sharing)
            },
            onTypeInstead = {
                state.typeCodeOnArrival = true
                state.navigateTo(Tab.Sharing)
            },
            onRedeemCode = { state.navigateTo(Tab.RedeemCode) },
        )
        // Notification history, logs and linked devices go back to More, while the notes and
        // sync-server screens go back to Settings.
        Tab.Colours -> ColoursScreen(state)
        Tab.NotificationHistory -> NotificationHistoryScreen(onBack = { state.navigateTo(Tab.More) })
        // With no notes store given to AppShell (its default is null), this tab draws nothing.
        Tab.NotesSettings -> LocalEventNotesStore.current?.let {
            NotesSettingsScreen(it, onBack = { state.navigateTo(Tab.Settings) })
        }
        // Data sources and calendar sync take the whole state.
        Tab.DataSources -> DataSourceSettingsScreen(state)
        Tab.SyncServer -> SyncServerScreen(onBack = { state.navigateTo(Tab.Settings) })
        Tab.CalendarSync -> CalendarSyncScreen(state)
        Tab.LinkedDevices -> LinkedDevicesScreen(
            onBack = { state.navigateTo(Tab.More) },
            onLinkAnother = { state.navigateTo(Tab.Sharing) },
        )
        Tab.DeveloperLogs -> LogsScreen(onBack = { state.navigateTo(Tab.More) })
        Tab.SendFeedback -> SendFeedbackScreen(state)
        // The help mode is the one AppShell provides, so it is not null below the shell.
        Tab.Help -> {
            val help = LocalHelpMode.current
            // Choosing a guide looks it up by title. When no title matches, find returns null,
            // which clears the guide.
            if (help != null) {
                AllHelpScreen(
                    content = help.content,
                    guide = state.helpGuide?.title,
                    onOpenGuide = { title -> state.helpGuide = HelpGuide.all.find { it.title == title } },
                    onBack = { state.navigateTo(Tab.More) },
                )
            }
        }
        else -> Unit
    }
}
