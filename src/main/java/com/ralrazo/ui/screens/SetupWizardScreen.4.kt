/*
 * Runs an eleven-step first-run setup flow as one composable that owns every step's answers in
 * remembered state and shows one step body at a time. An integer index picks the body and the
 * footer buttons, and navigation is done by assigning that index from callbacks. Each step body
 * either draws its own buttons or leaves them to a shared footer, depending on buttonsInFooter.
 * Some choices are written to CalendarState at once, such as the home location, a connected
 * account or a work event. Finishing or skipping the last step calls onComplete, and skipping the
 * import step calls onStartFresh.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarState
import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.backup.BackupMode
import com.ralrazo.backup.platformBackupController
import com.ralrazo.data.location.Location
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.setup_wizard.StepBackgroundSync
import com.ralrazo.ui.screens.setup_wizard.StepBackup
import com.ralrazo.ui.screens.setup_wizard.StepCalendarImport
import com.ralrazo.ui.screens.setup_wizard.StepConfirmBirthdays
import com.ralrazo.ui.screens.setup_wizard.StepConnectAccounts
import com.ralrazo.ui.screens.setup_wizard.StepCountry
import com.ralrazo.ui.screens.setup_wizard.StepDefaultAlerts
import com.ralrazo.ui.screens.setup_wizard.StepHome
import com.ralrazo.ui.screens.setup_wizard.StepPermissions
import com.ralrazo.ui.screens.setup_wizard.StepTags
import com.ralrazo.ui.screens.setup_wizard.StepWork
import com.ralrazo.ui.screens.setup_wizard.components.ContentEdgeShadow
import com.ralrazo.ui.screens.setup_wizard.components.FooterAction
import com.ralrazo.ui.screens.setup_wizard.components.SetupFooter
import com.ralrazo.ui.screens.setup_wizard.components.SetupHeader
import com.ralrazo.ui.screens.setup_wizard.components.SetupHelpTopic
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

// Draws the header, the step body selected by the current step, and the footer buttons.
@Composable
fun SetupWizardScreen(
    state: CalendarState,
    backgroundSync: BackgroundSyncPlatform?,
    buttonsInFooter: Boolean,
    requestNotificationPermission: (onResult: (Boolean) -> Unit) -> Unit,
    requestExactAlarmPermission: (onResult: (Boolean) -> Unit) -> Unit,
    requestOverlayPermission: ((onResult: (Boolean) -> Unit) -> Unit)? = null,
    onComplete: () -> Unit,
    onStartFresh: () -> Unit,
) {
    // Colours and typography come from composition locals, so a provider higher in the tree must
    // supply them.
    val colors = com.ralrazo.LocalCalendarColors.current
    // collectAsState makes this composable recompose when the active theme flow emits. The theme
    // value is passed to account connection and to the birthday step.
    val currentTheme = ThemeColourTransformer.activeTheme.collectAsState().value
    val typography = com.ralrazo.ui.theme.LocalCalendarTypography.current
    val inter = typography.inter
    val headerFont = typography.headerTitle
    // Coroutines launched from this scope are cancelled when the screen leaves composition,
    // including any work-event creation still running.
    val scope = rememberCoroutineScope()
    // The same scroll state is handed to every step body, and nothing here resets it when the step
    // changes.
    val stepScroll = rememberScrollState()

    // This is a zero-based step index, from 0 (import) to 10 (birthdays). Every navigation lambda
    // below assigns it directly, and no code here bounds it apart from stepBack.
    var currentStep by remember { mutableStateOf(0) }
    // The header counts steps from 1.
    val offset = 1
    // This must match the number of branches in the step switch below, 0 through 10, because the
    // header shows progress against it.
    val totalSteps = 11

    // Permissions state.
    var notificationsGranted by remember { mutableStateOf(state.notificationPermissionProvider.hasPermission) }
    // The permission flags are read from their providers only at first composition. After that
    // they change only through the result callbacks passed to the request functions.
    var alarmsGranted by remember { mutableStateOf(state.backgroundExecutionManager.exactAlarmPermissionProvider.hasPermission) }
    var overlayGranted by remember { mutableStateOf(state.overlayPermissionProvider.hasOverlayPermission) }

    // Step 2: country of interest.
    var selectedRegion by remember { mutableStateOf("GB") }

    // Step 3: home location; null until the user sets one.
    var home by remember { mutableStateOf<Location?>(null) }

    // Step 4: tags.
    var tagSelections by remember { mutableStateOf(DEFAULT_TAG_PRESETS.mapValues { it.value.first }) }
    // customTags is passed to the tags step alongside the preset selections, and no code here adds
    // to it.
    var customTags by remember { mutableStateOf(listOf<String>()) }
    // onAddCustomTag sets this flag to true, and nothing here reads it or sets it back.
    var showTagPicker by remember { mutableStateOf(false) }

    // Step 5: Work shift.
    var workRecurrence by remember { mutableStateOf("") }
    // The recurrence and DSL text start empty and are the only step inputs passed to
    // createWorkEvent.
    var workDsl by remember { mutableStateOf("") }
    var workStartTime by remember { mutableStateOf(LocalTime(9, 0)) }
    var workEndTime by remember { mutableStateOf(LocalTime(17, 0)) }
    // This holds the day offset that comes with an end-time change. With start 22:00 and end
    // 06:00, the picker can report offset 1 to mean the next day.
    var workEndDayOffset by remember { mutableStateOf(0) }
    // The continue and skip paths of the work step set this flag to true or false. Nothing here
    // reads it.
    var pendingCreateWorkEvent by remember { mutableStateOf(false) }

    // Step 6: default alerts.
    var alertSelection by remember { mutableStateOf(DEFAULT_ALERT_PRESETS.map { it.second }.toSet()) }
    var customAlerts by remember { mutableStateOf(listOf<String>()) }
    // This is the label of the alert being previewed, with null for none. The alerts step sets it
    // through onPreviewAlert.
    var openAlertPreview by remember { mutableStateOf<String?>(null) }
    // This becomes a fresh state scoped to timed events when the user asks to add an alert.
    // Nothing here clears it.
    var newAlertSheet by remember { mutableStateOf<DefaultAlertState?>(null) }

    // Step 7: backup.
    var backupMode by remember { mutableStateOf(BackupMode.Menu) }
    var backupPassword by remember { mutableStateOf("") }
    var backupConfirm by remember { mutableStateOf("") }
    var backupError by remember { mutableStateOf<String?>(null) }
    // The refusal count is seeded from CalendarState and only read here, being passed to the
    // backup step.
    var backupRefusals by remember { mutableIntStateOf(state.backupPassphraseRefusals) }

    // Step 9: background syncing.
    var syncSetting by remember { mutableStateOf(state.backgroundSyncSetting) }
    // syncedThings starts empty and is only displayed, with no code here adding to it.
    var syncedThings by remember { mutableStateOf(listOf<String>()) }

    // Step 10: people to keep birthdays for.
    var birthdayCandidates by remember { mutableStateOf(listOf<BirthdayCandidate>()) }

    // Whether the backup-file picker is open.
    var importingBackupFile by remember { mutableStateOf(false) }

    // These wrappers let step bodies and footer buttons share one callback object for finishing or
    // starting fresh.
    val completeSetup: () -> Unit = { onComplete() }
    val startFresh: () -> Unit = { onStartFresh() }
    // Going back stops at the first step, so a back press on step 0 does nothing.
    val stepBack: () -> Unit = { if (currentStep > 0) currentStep -= 1 }
    // Importing only moves on to the permissions step. No import work happens in this lambda.
    val importAndAdvance: () -> Unit = { currentStep = 1 }
    // The home location is kept locally for display and also written to CalendarState straight
    // away, so leaving the step with skip still keeps a chosen home.
    val setHome: (Location) -> Unit = { location ->
        home = location
        state.setHomeLocation(location)
    }
    // Clearing writes null to both the local copy and CalendarState, keeping the two in step.
    val clearHome: () -> Unit = {
        home = null
        state.setHomeLocation(null)
    }
    // The leave lambdas are shared by the step bodies and the footer buttons, so both routes land
    // on the same next step.
    val leaveTagsStep: () -> Unit = { currentStep = 5 }
    val leaveDefaultAlertsStep: () -> Unit = { currentStep = 7 }
    val leaveBackupStep: () -> Unit = { currentStep = 8 }
    val leaveConnectAccountsStep: () -> Unit = { currentStep = 9 }
    val leaveBackgroundSyncStep: () -> Unit = { currentStep = 10 }
    // Leaving the last step ends setup by calling onComplete through completeSetup.
    val leaveConfirmBirthdaysStep: () -> Unit = { completeSetup() }

    // HelpLayer wraps the whole screen, and SetupHelpTopic is placed inside it further down.
    HelpLayer {
        Column(
            modifier = Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header gets the one-based number, so index 4 (tags) shows as step 5 of 11.
            SetupHeader(currentStep + offset, colors, inter, totalSteps = totalSteps)

            // With weight 1f the step body takes all the height left between the header and the
            // footer.
            Box(modifier = Modifier.weight(1f)) {

                // Indices outside 0..10 draw no body, but the header, footer and help icon still
                // render.
                when (currentStep) {
                    // Every step body gets showFooter = !buttonsInFooter, so each step's buttons
                    // are drawn exactly once: inside the body or in the shared footer.
                    0 -> StepCalendarImport(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        onContinue = importAndAdvance,
                        onSkip = startFresh,
                        showFooter = !buttonsInFooter,
                        // Null (option hidden) on platforms without a backup file picker.
                        onImportBackup = if (platformBackupController().supportsBackupFile) {
                            // remember keeps one lambda instance across recompositions while this
                            // branch stays active. Calling it only sets the picker flag.
                            remember { { importingBackupFile = true } }
                        } else null,
                        contentScrollState = stepScroll,
                    )
                    // If requestOverlayPermission is null, onRequestOverlay is null too. Otherwise
                    // the result sets overlayGranted.
                    1 -> StepPermissions(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        notificationsGranted = notificationsGranted,
                        alarmsGranted = alarmsGranted,
                        onRequestNotifications = {
                            requestNotificationPermission { notificationsGranted = it }
                        },
                        onRequestAlarms = {
                            requestExactAlarmPermission { alarmsGranted = it }
                        },
                        onRequestOverlay = requestOverlayPermission?.let { request ->
                            { request { overlayGranted = it } }
                        },
                        overlayGranted = overlayGranted,
                        onContinue = { currentStep = 2 },
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Toggling the selected region falls back to "GB". With "GB" selected, tapping
                    // "FR" selects "FR", and tapping "FR" again returns to "GB".
                    2 -> StepCountry(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        selectedRegion = selectedRegion,
                        onRegionToggle = { code ->
                            selectedRegion = if (selectedRegion == code) "GB" else code
                        },
                        onContinue = { currentStep = 3 },
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Continue and skip both go to step 4. Any home already chosen was saved to
                    // CalendarState when it was set.
                    3 -> StepHome(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        home = home,
                        searchRepo = state.repository,
                        onSetHome = setHome,
                        onClearHome = clearHome,
                        onContinue = { currentStep = 4 },
                        onSkip = { currentStep = 4 },
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // A missing tag counts as off, so toggling an unknown name adds it as true.
                    // Removing drops the key entirely instead of setting it to false.
                    4 -> StepTags(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        tagSelections = tagSelections,
                        customTags = customTags,
                        onTagToggle = { name ->
                            tagSelections = tagSelections.toMutableMap().apply { put(name, !(get(name) ?: false)) }
                        },
                        onTagRemove = { name ->
                            tagSelections = tagSelections - name
                        },
                        onAddCustomTag = { showTagPicker = true },
                        onContinue = leaveTagsStep,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Creating work runs createWorkEvent in the screen scope with only the
                    // recurrence and DSL. The chosen start time, end time and day offset are not
                    // passed in that call.
                    5 -> StepWork(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        workRecurrence = workRecurrence,
                        workDsl = workDsl,
                        workStartTime = workStartTime,
                        workEndTime = workEndTime,
                        workEndDayOffset = workEndDayOffset,
                        onRecurrenceChange = { r ->
                            workRecurrence = r
                        },
                        onCreateWork = {
                            scope.launch { createWorkEvent(state, workRecurrence, workDsl) }
                        },
                        onStartTimeChange = { t -> workStartTime = t },
                        onEndTimeChange = { t, dayOffset ->
                            workEndTime = t
                            workEndDayOffset = dayOffset
                        },
                        onContinue = {
                            pendingCreateWorkEvent = true
                            currentStep = 6
                        },
                        onSkipStep = {
                            pendingCreateWorkEvent = false
                            currentStep = 6
                        },
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Toggling flips membership. With {10, 60}, toggling 10 gives {60}, and
                    // toggling 30 gives {60, 30}. The lambda's offset parameter is the alert
                    // value, not the header offset.
                    6 -> StepDefaultAlerts(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        alertSelection = alertSelection,
                        customAlertLabels = customAlerts,
                        previewedAlert = openAlertPreview,
                        onToggleAlert = { offset ->
                            alertSelection = if (offset in alertSelection) alertSelection - offset else alertSelection + offset
                        },
                        onPreviewAlert = { label ->
                            openAlertPreview = label
                        },
                        onAddAlert = { newAlertSheet = newDefaultAlertState(DefaultAlertScope.TimedEvents) },
                        onContinue = leaveDefaultAlertsStep,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Any change of mode, password or confirmation clears the shown error.
                    // Continue moves on without any check in this code.
                    7 -> StepBackup(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        mode = backupMode,
                        onModeChange = {
                            backupMode = it
                            backupError = null
                        },
                        password = backupPassword,
                        confirm = backupConfirm,
                        onPasswordChange = {
                            backupPassword = it
                            backupError = null
                        },
                        onConfirmChange = {
                            backupConfirm = it
                            backupError = null
                        },
                        error = backupError,
                        onContinue = leaveBackupStep,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                        backupRefusals = backupRefusals,
                    )
                    // Connecting an account is done at once against CalendarState, using the theme
                    // collected above.
                    8 -> StepConnectAccounts(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        calendarAccounts = state.calendarAccounts,
                        tags = state.tags,
                        onConnectAccount = { name, colour -> connectAccount(state, currentTheme, name, colour) },
                        onContinue = leaveConnectAccountsStep,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // With no background sync platform, battery optimisation counts as on (false),
                    // and the manage-battery action does nothing.
                    9 -> StepBackgroundSync(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        setting = syncSetting,
                        syncedThings = syncedThings,
                        batteryOptimisationOff = backgroundSync?.batteryOptimisationOff ?: false,
                        onSettingChange = { syncSetting = it },
                        onManageBattery = { backgroundSync?.openBatteryOptimisationSettings() },
                        onContinue = leaveBackgroundSyncStep,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    // Birthday edits match entries by name, so every candidate with that name is
                    // removed, recoloured or redated together.
                    10 -> StepConfirmBirthdays(
                        colors = colors,
                        inter = inter,
                        contentTitleFont = headerFont,
                        theme = currentTheme,
                        candidates = birthdayCandidates,
                        onUnshare = { name ->
                            birthdayCandidates = birthdayCandidates.filterNot { it.name == name }
                        },
                        onSetColor = { name, colour ->
                            birthdayCandidates = birthdayCandidates.map { if (it.name == name) it.copy(colour = colour) else it }
                        },
                        onSetDate = { name, date ->
                            birthdayCandidates = birthdayCandidates.map { if (it.name == name) it.copy(date = date) else it }
                        },
                        onContinue = leaveConfirmBirthdaysStep,
                        onSkipForNow = completeSetup,
                        showFooter = !buttonsInFooter,
                        contentScrollState = stepScroll,
                    )
                    else -> {}
                }

                // The shadow at the body's edge and the help icon riding inside the content.
                ContentEdgeShadow(colors)
                // The help icon is drawn last in the Box, so it sits above the step body and the
                // edge shadow.
                SetupHelpTopic()
            }

            // Footer buttons for the current step; only used when the buttons sit in the footer.
            val stepPrimary: FooterAction? =
                if (!buttonsInFooter) null else when (currentStep) {
                    // On step 0 the footer's primary button advances like the body's onContinue,
                    // going to permissions.
                    0 -> FooterAction("Import My Events", onClick = importAndAdvance)
                    // Steps 1 to 3 use inline jumps to the next index, matching the onContinue
                    // each body receives.
                    1 -> FooterAction("Continue", onClick = { currentStep = 2 })
                    2 -> FooterAction("Continue", onClick = { currentStep = 3 })
                    3 -> FooterAction("Continue", onClick = { currentStep = 4 })
                    // The tags step uses leaveTagsStep, the same lambda the body gets, so both
                    // paths go to step 5.
                    4 -> FooterAction("Continue", onClick = leaveTagsStep)
                    // Creates the work event as StepWork's onCreateWork does, records the choice,
                    // then goes to alerts.
                    5 -> FooterAction("Create Work & Continue", onClick = {
                        scope.launch { createWorkEvent(state, workRecurrence, workDsl) }
                        pendingCreateWorkEvent = true
                        currentStep = 6
                    })
                    // Alerts and backup leave through the same lambdas as their step bodies, going
                    // to 7 and then 8.
                    6 -> FooterAction("Continue", onClick = leaveDefaultAlertsStep)
                    7 -> FooterAction("Continue", onClick = leaveBackupStep)
                    // With no connected account the primary reads as a skip.
                    8 -> FooterAction(
                        if (state.calendarAccounts.accounts.isEmpty()) "Skip, I Don't Use One" else "Continue",
                        onClick = leaveConnectAccountsStep,
                    )
                    // Whether this button is enabled is decided separately by syncPrimaryEnabled
                    // below.
                    9 -> FooterAction(
                        "Continue",
                        onClick = leaveBackgroundSyncStep,
                    )
                    else -> FooterAction("Continue", onClick = leaveConfirmBirthdaysStep)
                }

            // On the background-sync step the primary is enabled only if the chosen setting may be
            // chosen given the battery optimisation state.
            val syncPrimaryEnabled = currentStep != 9 ||
                syncSetting.mayBeChosen(backgroundSync?.batteryOptimisationOff ?: false)

            // Only steps 0, 3, 5 and 10 have a secondary footer button. The others get null.
            val stepSecondary: FooterAction? =
                if (!buttonsInFooter) null else when (currentStep) {
                    // The secondary on step 0 is start fresh, which calls onStartFresh instead of
                    // moving to another step.
                    0 -> FooterAction("Start Fresh", onClick = startFresh)
                    // Skip on step 3 goes to 4 as continue does, keeping any home already saved.
                    3 -> FooterAction("Skip", onClick = { currentStep = 4 })
                    // Skip on the work step records the skipped choice, creates no event and goes
                    // to alerts.
                    5 -> FooterAction("Skip", onClick = {
                        pendingCreateWorkEvent = false
                        currentStep = 6
                    })
                    // Skip on the last step completes setup, the same as its continue.
                    10 -> FooterAction("Skip For Now", onClick = completeSetup)
                    else -> null
                }

            // The footer gets the raw zero-based index, unlike the header's one-based number. Both
            // actions are null unless buttonsInFooter is true.
            SetupFooter(
                index = currentStep,
                colors = colors,
                inter = inter,
                topContinue = stepPrimary,
                onBack = stepBack,
                bottomContinue = stepSecondary,
                primaryContinueEnabled = syncPrimaryEnabled,
            )
        }
    }
}
