/*
 * Runs the first-run setup wizard. A search that runs once per session first decides what is
 * shown: a permissions-only page, a restore page, or the numbered steps. The wizard's choices are
 * MutableStates kept through SetupWizardSession.keep, and every route that leaves the wizard calls
 * SetupWizardSession.clear before onComplete or onRestartRequested. SetupWizardScreen owns that
 * state and the leave-step lambdas that check input, save it and set currentStep. SetupWizardSteps
 * draws the body and footer for the current step and wires both sets of buttons to those same
 * lambdas. finishSetup and the accessors at the end apply region, tags, an optional Work event and
 * the backup mode from the same kinds of state, without going through applySetup.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAutofillManager
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.PlatformBackHandler
import com.ralrazo.background.LocalBackgroundSyncPlatform
import com.ralrazo.backup.BackupMode
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.backup.RestoreResult
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.screens.setup_wizard.BirthdayCandidate
import com.ralrazo.ui.screens.setup_wizard.StepPermissions
import com.ralrazo.backup.backupModeToOffer
import com.ralrazo.backup.platformBackupController
import com.ralrazo.data.location.Location
import com.ralrazo.help.HelpLayer
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.TagPickerBottomSheet
import com.ralrazo.ui.screens.backupfile.BackupFileEntry
import com.ralrazo.ui.screens.backupfile.BackupFileImportFlow
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.setup_wizard.components.REGIONS
import com.ralrazo.ui.screens.setup_wizard.components.BACKGROUND_SYNC_STEP
import com.ralrazo.ui.screens.setup_wizard.components.CONFIRM_BIRTHDAYS_STEP
import com.ralrazo.ui.screens.setup_wizard.components.CONNECT_ACCOUNTS_STEP
import com.ralrazo.ui.screens.setup_wizard.components.TOTAL_STEPS
import com.ralrazo.ui.screens.setup_wizard.initialSetupSelection
import com.ralrazo.ui.screens.setup_wizard.shouldOfferWorkEvent
import com.ralrazo.save.confirmBirthdays
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import java.time.Instant
import java.time.ZoneId
import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.AutofillManager
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncedThing
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.getDefaultColour
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlin.uuid.Uuid
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Alignment
import com.ralrazo.ui.screens.setup_wizard.components.ContentEdgeShadow
import com.ralrazo.ui.screens.setup_wizard.components.FooterAction
import com.ralrazo.ui.screens.setup_wizard.components.SetupFooter
import com.ralrazo.ui.screens.setup_wizard.components.SetupHeader
import com.ralrazo.ui.screens.setup_wizard.components.SetupHelpTopic
import androidx.compose.foundation.layout.BoxScope
import com.ralrazo.ui.screens.setup_wizard.StepRestoreBackup
import androidx.compose.runtime.MutableIntState
import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.screens.setup_wizard.SetupAlertOption
import com.ralrazo.ui.screens.setup_wizard.StepBackgroundSync
import com.ralrazo.ui.screens.setup_wizard.StepBackup
import com.ralrazo.ui.screens.setup_wizard.StepCalendarImport
import com.ralrazo.ui.screens.setup_wizard.StepConfirmBirthdays
import com.ralrazo.ui.screens.setup_wizard.StepConnectAccounts
import com.ralrazo.ui.screens.setup_wizard.StepCountry
import com.ralrazo.ui.screens.setup_wizard.StepDefaultAlerts
import com.ralrazo.ui.screens.setup_wizard.StepHome
import com.ralrazo.ui.screens.setup_wizard.StepTags
import com.ralrazo.ui.screens.setup_wizard.StepWork
import com.ralrazo.ui.screens.setup_wizard.setupTitle

/**
 * Step count the restore page's header shows once a password has been typed; while the password is
 * blank RestorePhase shows 12 instead.
 */
private const val RESTORE_JOURNEY_STEPS = 2

/**
 * Each request parameter takes a callback that receives whether the permission was granted. The
 * defaults answer true at once, while the has-permission checks default to false. A null
 * requestOverlayPermission leaves both permission pages without an overlay request action.
 */
@Composable
fun SetupWizardScreen(
    state: CalendarState,
    onComplete: () -> Unit,
    onRestartRequested: () -> Unit = {},
    requestCalendarPermission: (onResult: (Boolean) -> Unit) -> Unit = { it(true) },
    requestNotificationPermission: (onResult: (Boolean) -> Unit) -> Unit = { it(true) },
    requestExactAlarmPermission: (onResult: (Boolean) -> Unit) -> Unit = { it(true) },
    hasNotificationPermission: () -> Boolean = { false },
    hasExactAlarmPermission: () -> Boolean = { false },
    requestOverlayPermission: ((onResult: (Boolean) -> Unit) -> Unit)? = null,
    hasOverlayPermission: () -> Boolean = { false },
) {
    // The colours and both fonts are read here and handed to every page and step below.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    // The theme in force while the wizard runs resolves colours for new tags, birthday candidates
    // and the settings passed to applySetup.
    val currentTheme = LocalCalendarThemeMode.current

    // Kept under a key through SetupWizardSession, like every keep call below, until
    // SetupWizardSession.clear runs. States made with plain remember instead start over whenever
    // this composable leaves composition.
    val currentStep = SetupWizardSession.keep("currentStep") { mutableStateOf(0) }
    // A new ScrollState per step, keyed on the step number, so each step opens at the top and
    // maxValue measures only that step's content.
    val stepScroll = remember(currentStep.value) { ScrollState(0) }
    // Once a step's content overflows the viewport, its buttons move into the fixed footer.
    val overflowStep = remember { mutableStateOf(-1) }
    // Reruns whenever the step or its scroll range changes; a maxValue above zero means the
    // content is taller than the viewport. Example: step 4 overflows, so overflowStep becomes 4.
    // The user then moves to step 5, which fits, and because 4 differs from 5 the buttons go back
    // inline.
    LaunchedEffect(currentStep.value, stepScroll.maxValue) {
        if (stepScroll.maxValue > 0) {
            overflowStep.value = currentStep.value
        }
    }
    val buttonsInFooter = overflowStep.value == currentStep.value

    // Seeded once from the platform checks and afterwards changed only by the request callbacks;
    // moving between steps does not check them again.
    val notificationsGranted = remember { mutableStateOf(hasNotificationPermission()) }
    val alarmsGranted = remember { mutableStateOf(hasExactAlarmPermission()) }
    val overlayGranted = remember { mutableStateOf(hasOverlayPermission()) }
    // The first entry of REGIONS is the starting country choice.
    val selectedRegion = SetupWizardSession.keep("selectedRegion") { mutableStateOf(REGIONS[0]) }
    // Maps each default tag's name to whether it starts switched on; custom tags join this map as
    // they are created.
    val tagSelections = SetupWizardSession.keep("tagSelections") {
        mutableStateOf(DEFAULT_TAGS.associate { it.name to it.defaultOn })
    }
    val customTags = SetupWizardSession.keep("customTags") { mutableStateOf<List<EventTag>>(emptyList()) }
    val showTagPicker = remember { mutableStateOf(false) }
    // Stays empty until the connect-accounts step is left, when findBirthdayCandidates fills it.
    val birthdayCandidates = SetupWizardSession.keep("birthdayCandidates") {
        mutableStateOf<List<BirthdayCandidate>>(emptyList())
    }
    // Human-readable recurrence and its DSL rule. updateWorkDslFromRecurrence rewrites the rule
    // from the text when the work step reports the text is done.
    val workRecurrence = SetupWizardSession.keep("workRecurrence") {
        mutableStateOf("Every weekday except bank holidays")
    }
    val workDsl = SetupWizardSession.keep("workDsl") { mutableStateOf("WD, !BankHolidays") }
    val workStartTime = SetupWizardSession.keep("workStartTime") { mutableStateOf(LocalTime(9, 0)) }
    val workEndTime = SetupWizardSession.keep("workEndTime") { mutableStateOf(LocalTime(17, 0)) }
    // Number of days after the start day on which the shift ends; finishSetup adds 24 * 60 minutes
    // for each such day to the end time.
    val workEndDayOffset = SetupWizardSession.keep("workEndDayOffset") { mutableIntStateOf(0) }
    // Read by completeSetup at the moment it is called, so whichever way the work step was left
    // last decides whether a Work event is made.
    val pendingCreateWorkEvent = SetupWizardSession.keep("pendingCreateWorkEvent") { mutableStateOf(false) }
    // Whether step 5 was offered; stepBack reads it to jump from step 6 straight back to step 4.
    val workStepShown = SetupWizardSession.keep("workStepShown") { mutableStateOf(true) }
    // Seeded from the saved home place, and null when none is saved.
    val home = SetupWizardSession.keep("home") { mutableStateOf(state.savedPlaces.home?.location) }
    // Saves to CalendarState as soon as a place is picked, not at the end of setup. It also
    // mirrors the place locally so StepHome shows it at once.
    val setHome: (Location) -> Unit = { location ->
        home.value = location
        state.setHome(location)
    }
    // Clears both the local copy and the saved home at once.
    val clearHome: () -> Unit = {
        home.value = null
        state.clearHome()
    }

    // Restore-offer state. restorable holds the backup found, restoreChecked marks that the search
    // has run, and showingRestoreStep decides whether the restore page is drawn in place of the
    // steps.
    val restorable = SetupWizardSession.keep("restorable") { mutableStateOf<RestorableBackup?>(null) }
    val restoreChecked = SetupWizardSession.keep("restoreChecked") { mutableStateOf(false) }
    val showingRestoreStep = SetupWizardSession.keep("showingRestoreStep") { mutableStateOf(false) }
    val restorePassword = SetupWizardSession.keep("restorePassword") { mutableStateOf("") }
    // The restore error, the busy flag and the file-import flag are not kept in the session, so
    // they reset whenever this composable leaves composition.
    val restoreError = remember { mutableStateOf<String?>(null) }
    val restoring = remember { mutableStateOf(false) }
    val importingBackupFile = remember { mutableStateOf(false) }
    // Computed once; a controller that throws counts as having no pending permissions pass.
    val permissionsOnly = remember {
        runCatching { platformBackupController().permissionsPending() }.getOrDefault(false)
    }
    // Look for a backup to offer once; the permissions-only pass never offers one.
    LaunchedEffect(Unit) {
        // Because the flag is kept in the session, entering this composable again neither searches
        // again nor brings back a restore page the user dismissed.
        if (restoreChecked.value) return@LaunchedEffect
        restorable.value = if (permissionsOnly) {
            null
        } else {
            // Any exception from the controller counts as there being no backup to offer.
            runCatching { platformBackupController().restorableBackup() }.getOrNull()
        }
        // The restore page is shown only when a backup was actually found.
        showingRestoreStep.value = restorable.value != null
        restoreChecked.value = true
    }

    // Built by initialSetupSelection from the repository's current event defaults.
    val alertSelection = SetupWizardSession.keep("alertSelection") {
        mutableStateOf(initialSetupSelection(state.repository.appEventDefaults))
    }
    // Alerts created in this session; each appears as an extra option, and its id joins
    // alertSelection when it is saved.
    val customAlerts = SetupWizardSession.keep("customAlerts") {
        mutableStateOf<List<AddAlertUiState>>(emptyList())
    }
    // Id of the alert whose preview is expanded, or null; tapping the open one again closes it, so
    // at most one is open.
    val openAlertPreview = remember { mutableStateOf<String?>(null) }
    val newAlertSheet = remember { mutableStateOf<AddAlertUiState?>(null) }
    // backupModeToOffer picks the starting mode from whether setup was completed before, given a
    // lambda that reads the controller's current mode.
    val backupMode = SetupWizardSession.keep("backupMode") {
        mutableStateOf(
            backupModeToOffer(state.repository.setupCompleted) { platformBackupController().currentMode() }
        )
    }
    // Raised on every refused attempt to leave the backup step and passed on as errorKey. Two
    // refusals with the same message therefore still give StepBackup different keys.
    val backupRefusals = remember { mutableIntStateOf(0) }
    val backupPassword = SetupWizardSession.keep("backupPassword") { mutableStateOf("") }
    val backupConfirm = SetupWizardSession.keep("backupConfirm") { mutableStateOf("") }
    val backupError = remember { mutableStateOf<String?>(null) }
    // Null where the platform offers no background sync; every use below goes through ?. or a
    // default.
    val backgroundSync = LocalBackgroundSyncPlatform.current
    val syncSetting = SetupWizardSession.keep("syncSetting") {
        mutableStateOf(state.repository.backgroundSyncSetting)
    }
    // Filled by loadSyncedThingsAndContinue when the connect-accounts step is left; stepBack reads
    // it to decide where Back from the birthday step leads.
    val syncedThings = SetupWizardSession.keep("syncedThings") { mutableStateOf<List<SyncedThing>>(emptyList()) }
    // Tied to this composition, so launched work such as applySetup is cancelled if the screen
    // leaves composition first.
    val scope = rememberCoroutineScope()
    // May be null; committing at completion lets the autofill service save what was typed into the
    // backup password fields.
    val autofillManager = LocalAutofillManager.current

    // The step stays at 0 until the platform answers the permission request. A denial declines OS
    // calendar sync, and either answer moves on to step 1.
    val importAndAdvance: () -> Unit = {
        requestCalendarPermission { granted ->
            if (!granted) {
                state.declineOsCalendarSync()
            }
            currentStep.value = 1
        }
    }
    // Declines OS calendar sync only on a first-time setup; when setup was completed before, the
    // earlier choice is left alone.
    val startFresh: () -> Unit = {
        if (!state.repository.setupCompleted) {
            state.declineOsCalendarSync()
        }
        currentStep.value = 1
    }
    // applyDefaultAlerts runs in the background while the step moves to 7 at once, so the backup
    // step does not wait for it.
    val leaveDefaultAlertsStep: () -> Unit = {
        scope.launch {
            state.applyDefaultAlerts(alertSelection.value, customAlerts.value)
        }
        currentStep.value = 7
    }
    // Only Encrypted mode is checked. Example: password "abc" with confirmation "abd" sets
    // "Passwords do not match.", raises backupRefusals by one and leaves the step where it is. Any
    // other mode goes straight on.
    val leaveBackupStep: () -> Unit = {
        val encrypted = backupMode.value == BackupMode.Encrypted
        if (encrypted && backupPassword.value.isBlank()) {
            backupError.value = "Enter a backup password."
            backupRefusals.intValue = backupRefusals.intValue + 1
        } else if (encrypted && backupPassword.value != backupConfirm.value) {
            backupError.value = "Passwords do not match."
            backupRefusals.intValue = backupRefusals.intValue + 1
        } else {
            backupError.value = null
            currentStep.value = CONNECT_ACCOUNTS_STEP
        }
    }
    // The Work-event flag is captured before the coroutine starts. applySetup runs first, and the
    // backup mode is applied only after it returns.
    val completeSetup: () -> Unit = {
        val createWorkEvent = pendingCreateWorkEvent.value
        scope.launch {
            state.applySetup(
                region = selectedRegion.value,
                tagSelections = tagSelections.value,
                customTags = customTags.value.map { it.name },
                theme = currentTheme,
                createWorkEvent = createWorkEvent,
                workRecurrence = workRecurrence.value,
                workDsl = workDsl.value,
                workStartTime = workStartTime.value,
                workEndTime = workEndTime.value,
                workEndDayOffset = workEndDayOffset.value,
            )
            // A password is passed only in Encrypted mode.
            val mode = backupMode.value
            // Any exception from applying the backup mode is swallowed by runCatching, so setup
            // still goes on to completion.
            runCatching { platformBackupController().applyMode(mode, if (mode == BackupMode.Encrypted) backupPassword.value.toCharArray() else null) }
            autofillManager?.commit()
            // Clearing before onComplete means a later run of the wizard starts from step 0 with
            // fresh defaults.
            SetupWizardSession.clear()
            onComplete()
        }
    }
    // When no birthday candidates were found, the confirm step is skipped and setup completes
    // straight away.
    val afterBackgroundSync: () -> Unit = {
        if (birthdayCandidates.value.isEmpty()) {
            completeSetup()
        } else {
            currentStep.value = CONFIRM_BIRTHDAYS_STEP
        }
    }
    // The candidate list is set before loadSyncedThingsAndContinue receives afterBackgroundSync,
    // which reads that list to decide whether the birthday step is needed.
    val leaveConnectAccountsStep: () -> Unit = {
        scope.launch {
            birthdayCandidates.value = state.findBirthdayCandidates(currentTheme)
            loadSyncedThingsAndContinue(backgroundSync, state, afterBackgroundSync, syncedThings, currentStep)
        }
    }
    // Saves the chosen sync setting to the repository and tells the platform before moving on;
    // with no platform only the repository changes.
    val leaveBackgroundSyncStep: () -> Unit = {
        state.repository.backgroundSyncSetting = syncSetting.value
        backgroundSync?.settingChanged()
        afterBackgroundSync()
    }
    // shouldOfferWorkEvent looks at all raw events. When the work step is offered, the Work event
    // is made unless the user skips it. When it is not offered, none is made and step 5 is passed
    // over.
    val leaveTagsStep: () -> Unit = {
        workStepShown.value = shouldOfferWorkEvent(state.repository.getAllRawEvents())
        pendingCreateWorkEvent.value = workStepShown.value
        currentStep.value = if (workStepShown.value) 5 else 6
    }
    // Going back skips the steps that were not shown on the way forward.
    val stepBack: () -> Unit = {
        currentStep.value = when {
            // Example: on the birthday step with no synced things, Back goes to the
            // connect-accounts step rather than to the step just before.
            currentStep.value == CONFIRM_BIRTHDAYS_STEP && syncedThings.value.isEmpty() -> CONNECT_ACCOUNTS_STEP
            // Step 6 reached with step 5 skipped goes back to the tags step, 4.
            currentStep.value == 6 && !workStepShown.value -> 4
            // Otherwise Back goes one step down; at step 0 the step is unchanged.
            currentStep.value > 0 -> currentStep.value - 1
            else -> currentStep.value
        }
    }
    // The platform back press is handled here only from step 1 onward; at step 0 it is left to the
    // platform.
    PlatformBackHandler(currentStep.value > 0) {
        stepBack()
    }
    // Confirms the edited birthday candidates, then takes the same completion path the skip button
    // uses.
    val leaveConfirmBirthdaysStep: () -> Unit = {
        state.confirmBirthdays(birthdayCandidates.value, currentTheme)
        completeSetup()
    }
    // Marks the page busy and clears the old error, then tries the typed password. restoring is
    // reset before the outcome is read, so the busy label clears whatever the result.
    val restoreNow: () -> Unit = {
        scope.launch {
            restoring.value = true
            restoreError.value = null
            val result = runCatching { platformBackupController().restoreEncrypted(restorePassword.value.toCharArray()) }
            restoring.value = false
            result
                .onSuccess { outcome ->
                    when (outcome) {
                        // A successful restore clears the session and asks for a restart instead
                        // of finishing setup.
                        RestoreResult.Success -> {
                            SetupWizardSession.clear()
                            onRestartRequested()
                        }
                        RestoreResult.WrongPassword -> restoreError.value = "Wrong password. Please try again."
                        is RestoreResult.Failed -> restoreError.value = outcome.reason
                    }
                }
                .onFailure { restoreError.value = it.message ?: "Restore failed." }
        }
    }
    // Dismissal runs in the background while the page switches to the steps at once. restorable
    // stays set, so the header count still includes the restore step.
    val setUpAsNew: () -> Unit = {
        scope.launch {
            platformBackupController().dismissPendingRestore()
        }
        restorePassword.value = ""
        restoreError.value = null
        showingRestoreStep.value = false
    }

    // The add callback creates the tag in CalendarState, appends it to customTags and switches it
    // on in tagSelections before returning it. The other callbacks only close the sheet.
    if (showTagPicker.value) {
        TagPickerBottomSheet(
            customTags.value,
            "",
            { _ -> showTagPicker.value = false },
            { name: String, colour: Colour ->
                val tag = state.addTag(name, colour, currentTheme)
                customTags.value = customTags.value + tag
                tagSelections.value = tagSelections.value + (name to true)
                tag
            },
            { showTagPicker.value = false },
        )
    }

    // Until the backup search has run, only the background is drawn, so neither the steps nor the
    // restore page appear first and then vanish.
    if (!restoreChecked.value) {
        Box(Modifier.fillMaxSize().background(colors.bg))
        return
    }

    // The permissions-only pass replaces the whole wizard. Its Done clears the flag that
    // permissionsPending reports, then the session, then finishes.
    if (permissionsOnly) {
        PermissionsOnlyPhase(
            colors,
            inter,
            headerFont,
            notificationsGranted.value,
            alarmsGranted.value,
            { requestNotificationPermission { notificationsGranted.value = it } },
            { requestExactAlarmPermission { alarmsGranted.value = it } },
            requestOverlayPermission?.let { request ->
                { request { overlayGranted.value = it } }
            },
            overlayGranted.value,
            {
                platformBackupController().clearPermissionsPending()
                SetupWizardSession.clear()
                onComplete()
            },
        )
        return
    }

    // Copied to a local val so the null check below smart-casts it for RestorePhase.
    val restoreBackup = restorable.value
    if (showingRestoreStep.value && restoreBackup != null) {
        RestorePhase(
            colors,
            inter,
            headerFont,
            restoreBackup,
            restorePassword.value,
            {
                // Typing a new password clears the previous error.
                restorePassword.value = it
                restoreError.value = null
            },
            restoreError.value,
            restoring.value,
            restoreNow,
            setUpAsNew,
        )
        return
    }

    // A restorable backup adds one step to the count.
    val offset = if (restorable.value != null) 1 else 0
    // Example: with a restorable backup the header counts TOTAL_STEPS + 1, and step 0 is passed to
    // it as 1, leaving the restore page as the first.
    val totalSteps = TOTAL_STEPS + offset
    HelpLayer(Modifier.fillMaxSize()) {
        SetupWizardSteps(
            colors = colors,
            offset = offset,
            inter = inter,
            totalSteps = totalSteps,
            buttonsInFooter = buttonsInFooter,
            importAndAdvance = importAndAdvance,
            currentStep = currentStep,
            leaveTagsStep = leaveTagsStep,
            pendingCreateWorkEvent = pendingCreateWorkEvent,
            leaveDefaultAlertsStep = leaveDefaultAlertsStep,
            leaveBackupStep = leaveBackupStep,
            state = state,
            leaveConnectAccountsStep = leaveConnectAccountsStep,
            leaveBackgroundSyncStep = leaveBackgroundSyncStep,
            leaveConfirmBirthdaysStep = leaveConfirmBirthdaysStep,
            backgroundSync = backgroundSync,
            startFresh = startFresh,
            completeSetup = completeSetup,
            stepBack = stepBack,
            headerFont = headerFont,
            stepScroll = stepScroll,
            requestOverlayPermission = requestOverlayPermission,
            requestNotificationPermission = requestNotificationPermission,
            requestExactAlarmPermission = requestExactAlarmPermission,
            selectedRegion = selectedRegion,
            setHome = setHome,
            clearHome = clearHome,
            tagSelections = tagSelections,
            workRecurrence = workRecurrence,
            scope = scope,
            workDsl = workDsl,
            workStartTime = workStartTime,
            workEndTime = workEndTime,
            workEndDayOffset = workEndDayOffset,
            alertSelection = alertSelection,
            backupMode = backupMode,
            backupPassword = backupPassword,
            backupConfirm = backupConfirm,
            currentTheme = currentTheme,
            syncSetting = syncSetting,
            birthdayCandidates = birthdayCandidates,
            importingBackupFile = importingBackupFile,
            notificationsGranted = notificationsGranted,
            alarmsGranted = alarmsGranted,
            overlayGranted = overlayGranted,
            home = home,
            customTags = customTags,
            showTagPicker = showTagPicker,
            customAlerts = customAlerts,
            openAlertPreview = openAlertPreview,
            newAlertSheet = newAlertSheet,
            backupError = backupError,
            backupRefusals = backupRefusals,
            syncedThings = syncedThings,
        )
    }

    // Drawn after the steps, so the alert editor lies over them.
    newAlertSheet.value?.let { sheet ->
        AddAlarmScreen(
            sheet,
            { newAlertSheet.value = it },
            { saved ->
                // The id is fixed here, so the row, its tick and the saved default agree.
                val id = saved.toDefaultAlert().alert.id
                customAlerts.value = customAlerts.value + saved.copy(editingAlertId = id)
                // Adding the id to alertSelection makes the new alert start ticked, and the sheet
                // closes after.
                alertSelection.value = alertSelection.value + id
                newAlertSheet.value = null
            },
            { newAlertSheet.value = null },
            allowDelete = false,
        )
    }

    // Drawn over everything else. Its second callback clears the session and requests a restart,
    // as a restore does; the first only closes the flow.
    if (importingBackupFile.value) {
        BackupFileImportFlow(
            platformBackupController(),
            BackupFileEntry.Setup,
            { importingBackupFile.value = false },
            {
                SetupWizardSession.clear()
                onRestartRequested()
            },
        )
    }
}

/**
 * The wizard's pages: the header, the body of [currentStep] (0 to 10) and the footer. While
 * [buttonsInFooter] a step's buttons sit in the footer, otherwise in the step itself. [offset]
 * moves the header's count past the restore step when one was offered.
 */
@Composable
private fun SetupWizardSteps(
    colors: CalendarColors,
    offset: Int,
    inter: FontFamily,
    totalSteps: Int,
    buttonsInFooter: Boolean,
    importAndAdvance: () -> Unit,
    currentStep: MutableState<Int>,
    leaveTagsStep: () -> Unit,
    pendingCreateWorkEvent: MutableState<Boolean>,
    leaveDefaultAlertsStep: () -> Unit,
    leaveBackupStep: () -> Unit,
    state: CalendarState,
    leaveConnectAccountsStep: () -> Unit,
    leaveBackgroundSyncStep: () -> Unit,
    leaveConfirmBirthdaysStep: () -> Unit,
    backgroundSync: BackgroundSyncPlatform?,
    startFresh: () -> Unit,
    completeSetup: () -> Unit,
    stepBack: () -> Unit,
    headerFont: FontFamily,
    stepScroll: ScrollState,
    requestOverlayPermission: ((onResult: (Boolean) -> Unit) -> Unit)?,
    requestNotificationPermission: (onResult: (Boolean) -> Unit) -> Unit,
    requestExactAlarmPermission: (onResult: (Boolean) -> Unit) -> Unit,
    selectedRegion: MutableState<String>,
    setHome: (Location) -> Unit,
    clearHome: () -> Unit,
    tagSelections: MutableState<Map<String, Boolean>>,
    workRecurrence: MutableState<String>,
    scope: CoroutineScope,
    workDsl: MutableState<String>,
    workStartTime: MutableState<LocalTime>,
    workEndTime: MutableState<LocalTime>,
    workEndDayOffset: MutableState<Int>,
    alertSelection: MutableState<Set<String>>,
    backupMode: MutableState<BackupMode>,
    backupPassword: MutableState<String>,
    backupConfirm: MutableState<String>,
    currentTheme: ThemeColourTransformer.Theme,
    syncSetting: MutableState<BackgroundSyncSetting>,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    importingBackupFile: MutableState<Boolean>,
    notificationsGranted: MutableState<Boolean>,
    alarmsGranted: MutableState<Boolean>,
    overlayGranted: MutableState<Boolean>,
    home: MutableState<Location?>,
    customTags: MutableState<List<EventTag>>,
    showTagPicker: MutableState<Boolean>,
    customAlerts: MutableState<List<AddAlertUiState>>,
    openAlertPreview: MutableState<String?>,
    newAlertSheet: MutableState<AddAlertUiState?>,
    backupError: MutableState<String?>,
    backupRefusals: MutableIntState,
    syncedThings: MutableState<List<SyncedThing>>,
) {
    // Every step receives this as inlineButtons, and the footer actions below are built only when
    // it is false.
    val inline = !buttonsInFooter
    // With no background sync platform, battery optimisation counts as on.
    val batteryOff = backgroundSync?.batteryOptimisationOff ?: false
    // Both ways of leaving the work step record whether the Work event is to be made.
    val createWork: () -> Unit = {
        pendingCreateWorkEvent.value = true
        currentStep.value = 6
    }
    // createWork and skipWork both land on step 6; only the flag they set differs.
    val skipWork: () -> Unit = {
        pendingCreateWorkEvent.value = false
        currentStep.value = 6
    }
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Adding offset moves the count past the restore page when one was offered.
        SetupHeader(currentStep.value + offset, colors, inter, totalSteps)
        // The body takes the space left over, so the footer keeps its place at the bottom.
        Box(Modifier.weight(1f), Alignment.TopStart) {
            when (currentStep.value) {
                // Import asks for calendar permission before moving on, while Start Fresh moves on
                // at once. The file option opens the BackupFileImportFlow drawn at the end of
                // SetupWizardScreen.
                0 -> StepCalendarImport(
                    colors, inter, headerFont,
                    onImport = importAndAdvance,
                    onSkip = startFresh,
                    inlineButtons = inline,
                    // Null (option hidden) on platforms without a backup file picker.
                    onRestoreFromFile = if (platformBackupController().supportsBackupFile) {
                        { importingBackupFile.value = true }
                    } else null,
                    scrollState = stepScroll,
                )
                // Continue here does not depend on any permission being granted.
                1 -> StepPermissions(
                    colors, inter, headerFont,
                    notificationsGranted = notificationsGranted.value,
                    alarmsGranted = alarmsGranted.value,
                    onRequestNotifications = { requestNotificationPermission { notificationsGranted.value = it } },
                    onRequestAlarms = { requestExactAlarmPermission { alarmsGranted.value = it } },
                    onRequestOverlay = requestOverlayPermission?.let { request ->
                        { request { overlayGranted.value = it } }
                    },
                    overlayGranted = overlayGranted.value,
                    onContinue = { currentStep.value = 2 },
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Choosing a region only changes local state; it is applied when setup completes.
                2 -> StepCountry(
                    colors, inter, headerFont,
                    selectedRegion = selectedRegion.value,
                    onSelectRegion = { selectedRegion.value = it },
                    onContinue = { currentStep.value = 3 },
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Continue and Skip lead to the same step; a picked home has already been saved by
                // setHome.
                3 -> StepHome(
                    colors, inter, headerFont,
                    home = home.value,
                    repository = state.repository,
                    onPick = setHome,
                    onClear = clearHome,
                    onContinue = { currentStep.value = 4 },
                    onSkip = { currentStep.value = 4 },
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // A default tag missing from the map counts as off, a custom one as on.
                4 -> StepTags(
                    colors, inter, headerFont,
                    tagSelections = tagSelections.value,
                    customTags = customTags.value,
                    onToggleTag = { name -> tagSelections.value = tagSelections.value + (name to !(tagSelections.value[name] ?: false)) },
                    onToggleCustomTag = { name -> tagSelections.value = tagSelections.value + (name to !(tagSelections.value[name] ?: true)) },
                    onOpenTagPicker = { showTagPicker.value = true },
                    onContinue = leaveTagsStep,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Edits to the recurrence text change only workRecurrence; the DSL is regenerated
                // in a coroutine when the step reports the text is done.
                5 -> StepWork(
                    colors, inter, headerFont,
                    recurrence = workRecurrence.value,
                    dsl = workDsl.value,
                    startTime = workStartTime.value,
                    endTime = workEndTime.value,
                    endDayOffset = workEndDayOffset.value,
                    onRecurrenceChange = { workRecurrence.value = it },
                    onRecurrenceDone = { scope.launch { updateWorkDslFromRecurrence(state, workRecurrence, workDsl) } },
                    onStartTimeChange = { workStartTime.value = it },
                    onEndTimeChange = { time, dayOffset ->
                        workEndTime.value = time
                        workEndDayOffset.value = dayOffset
                    },
                    onCreateAndFinish = createWork,
                    onSkipAndFinish = skipWork,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Custom alerts are turned into DefaultAlert options carrying their setup titles.
                // Toggling an id adds it to the set or removes it, tapping the open preview closes
                // it, and Create opens the editor for a new timed-event alert.
                6 -> StepDefaultAlerts(
                    colors, inter, headerFont,
                    selected = alertSelection.value,
                    custom = customAlerts.value.map { it.toDefaultAlert() }.map { SetupAlertOption(it, it.setupTitle()) },
                    openPreview = openAlertPreview.value,
                    onToggle = { id ->
                        alertSelection.value = if (id in alertSelection.value) alertSelection.value - id else alertSelection.value + id
                    },
                    onTogglePreview = { id -> openAlertPreview.value = if (openAlertPreview.value == id) null else id },
                    onCreate = { newAlertSheet.value = newDefaultAlertState(DefaultAlertScope.TimedEvents) },
                    onContinue = leaveDefaultAlertsStep,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Any edit clears the last refusal's message.
                7 -> StepBackup(
                    colors, inter, headerFont,
                    selectedMode = backupMode.value,
                    onSelectMode = {
                        backupMode.value = it
                        backupError.value = null
                    },
                    password = backupPassword.value,
                    confirmPassword = backupConfirm.value,
                    onPasswordChange = {
                        backupPassword.value = it
                        backupError.value = null
                    },
                    onConfirmChange = {
                        backupConfirm.value = it
                        backupError.value = null
                    },
                    errorText = backupError.value,
                    onFinish = leaveBackupStep,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                    errorKey = backupRefusals.intValue,
                )
                // Tags created here go straight into CalendarState and are not added to customTags
                // or tagSelections.
                CONNECT_ACCOUNTS_STEP -> StepConnectAccounts(
                    colors, inter, headerFont,
                    accounts = state.calendarAccounts,
                    tags = state.tags,
                    onCreateTag = { name, colour -> state.addTag(name, colour, currentTheme) },
                    onFinish = leaveConnectAccountsStep,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Battery optimisation settings are opened through the platform, if there is one;
                // batteryOff is read from the same platform.
                BACKGROUND_SYNC_STEP -> StepBackgroundSync(
                    colors, inter, headerFont,
                    setting = syncSetting.value,
                    things = syncedThings.value,
                    batteryOptimisationOff = batteryOff,
                    onChange = { syncSetting.value = it },
                    onTurnOffBatteryOptimisation = { backgroundSync?.openBatteryOptimisationSettings() },
                    onContinue = leaveBackgroundSyncStep,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                // Candidates are matched by series id, and each edit replaces only the matching
                // entry. Skip completes setup without confirming any of them.
                CONFIRM_BIRTHDAYS_STEP -> StepConfirmBirthdays(
                    colors, inter, headerFont,
                    currentTheme = currentTheme,
                    candidates = birthdayCandidates.value,
                    onToggleIncluded = { id ->
                        birthdayCandidates.value = birthdayCandidates.value.map { if (it.series.id == id) it.copy(included = !it.included) else it }
                    },
                    onColourChanged = { id, colour ->
                        birthdayCandidates.value = birthdayCandidates.value.map { if (it.series.id == id) it.copy(colour = colour) else it }
                    },
                    onDateChanged = { id, date ->
                        birthdayCandidates.value = birthdayCandidates.value.map { if (it.series.id == id) it.copy(date = date) else it }
                    },
                    onContinue = leaveConfirmBirthdaysStep,
                    onSkip = completeSetup,
                    inlineButtons = inline,
                    scrollState = stepScroll,
                )
                else -> {}
            }
            // Drawn after the body in the same Box, so both lie over it.
            ContentEdgeShadow(colors)
            SetupHelpTopic()
        }
        // The footer's actions repeat the step's own buttons, each leading the same way.
        val primary: FooterAction? = if (inline) null else when (currentStep.value) {
            0 -> FooterAction("Import My Events", onClick = importAndAdvance)
            1 -> FooterAction("Continue", onClick = { currentStep.value = 2 })
            2 -> FooterAction("Continue", onClick = { currentStep.value = 3 })
            3 -> FooterAction("Continue", onClick = { currentStep.value = 4 })
            4 -> FooterAction("Continue", onClick = leaveTagsStep)
            // On step 5 the footer's primary makes the Work event and its secondary skips it, as
            // the step's own buttons do.
            5 -> FooterAction("Create Work & Continue", onClick = createWork)
            6 -> FooterAction("Continue", onClick = leaveDefaultAlertsStep)
            7 -> FooterAction("Continue", onClick = leaveBackupStep)
            // With no connected account the primary reads as a skip.
            CONNECT_ACCOUNTS_STEP -> FooterAction(
                if (state.calendarAccounts.accounts.isEmpty()) "Skip, I Don't Use One" else "Continue",
                onClick = leaveConnectAccountsStep,
            )
            BACKGROUND_SYNC_STEP -> FooterAction("Continue", onClick = leaveBackgroundSyncStep)
            else -> FooterAction("Continue", onClick = leaveConfirmBirthdaysStep)
        }
        // Only steps 0, 3 and 5 and the birthday step have a secondary action.
        val secondary: FooterAction? = if (inline) null else when (currentStep.value) {
            0 -> FooterAction("Start Fresh", onClick = startFresh)
            3 -> FooterAction("Skip", onClick = { currentStep.value = 4 })
            5 -> FooterAction("Skip", onClick = skipWork)
            CONFIRM_BIRTHDAYS_STEP -> FooterAction("Skip For Now", onClick = completeSetup)
            else -> null
        }
        // Only step 9 can be disabled: its Continue waits until mayBeChosen accepts the setting
        // for the current battery state.
        SetupFooter(
            currentStep = currentStep.value,
            colors = colors,
            inter = inter,
            onBack = stepBack,
            primaryAction = primary,
            secondaryAction = secondary,
            // On the background-sync step Continue waits for a setting the battery state allows.
            primaryEnabled = currentStep.value != 9 || syncSetting.value.mayBeChosen(batteryOff),
        )
    }
}

/**
 * Shows the restore page on its own. The overflow flag is created here and passed down, so
 * restorePhaseContent can decide where the Restore and Set up as new buttons go.
 */
@Composable
private fun RestorePhase(
    colors: CalendarColors, inter: FontFamily, headerFont: FontFamily, backup: RestorableBackup,
    password: String, onPasswordChange: (String) -> Unit, errorText: String?, busy: Boolean,
    onRestore: () -> Unit, onSetUpAsNew: () -> Unit,
) {
    // Once a password is entered the step dots count the short restore route
    // instead of the full 12-step wizard.
    val stepCount = if (password.isBlank()) 12 else RESTORE_JOURNEY_STEPS
    // Kept for the life of this page, unlike the wizard's per-step scroll state.
    val scroll = remember { ScrollState(0) }
    val overflowed = remember { mutableStateOf(false) }
    // The flag latches: it turns true the first time the content is taller than the viewport and
    // never goes back to false, so the actions stay in the footer even after a resize.
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed.value = true }
    HelpLayer(Modifier.fillMaxSize()) {
        restorePhaseContent(
            colors, inter, stepCount, busy, onRestore, onSetUpAsNew, headerFont, backup,
            password, onPasswordChange, errorText, scroll, overflowed,
        )
    }
}

/**
 * Permissions-only setup for a device whose data comes from a backup or
 * transfer, so the other setup steps are skipped. Lists each permission
 * together with a button to request it.
 */
@Composable
private fun PermissionsOnlyPhase(
    colors: CalendarColors, inter: FontFamily, headerFont: FontFamily,
    notificationsGranted: Boolean,
    alarmsGranted: Boolean,
    onRequestNotifications: () -> Unit,
    onRequestAlarms: () -> Unit,
    onRequestOverlay: (() -> Unit)? = null,
    overlayGranted: Boolean = false,
    onDone: () -> Unit,
) {
    // Uses the same latching overflow check as RestorePhase: once the content has been taller than
    // the viewport, Done stays in the footer.
    val scroll = remember { ScrollState(0) }
    var overflowed by remember { mutableStateOf(false) }
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed = true }
    HelpLayer(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
            Arrangement.Top,
            Alignment.Start,
        ) {
            // The header is given step 0 and a total of 1.
            SetupHeader(0, colors, inter, 1)
            Box(Modifier.weight(1f), Alignment.TopStart) {
                // Done never checks the granted flags, so setup can finish with any permission
                // still denied. It sits in the card while the content fits, else in the footer.
                StepPermissions(
                    colors, inter, headerFont, notificationsGranted, alarmsGranted,
                    onRequestNotifications, onRequestAlarms, onRequestOverlay, overlayGranted,
                    onContinue = onDone, inlineButtons = !overflowed, scrollState = scroll,
                )
                ContentEdgeShadow(colors)
                SetupHelpTopic()
            }
            // Back does nothing on this page.
            SetupFooter(
                currentStep = 0,
                colors = colors,
                inter = inter,
                onBack = {},
                primaryAction = if (overflowed) FooterAction("Done", onClick = onDone) else null,
            )
        }
    }
}

/**
 * Serves both as the Work event's title and as the tag name looked up, ignoring case.
 */
internal const val WORK_EVENT_NAME = "Work"

/**
 * Read inside finishSetup's coroutine, so it returns the password as typed when that code runs.
 */
private fun readBackupPassword(backupPassword: MutableState<String>): String = backupPassword.value

internal fun setBackupPassword(backupPassword: MutableState<String>, value: String) { backupPassword.value = value }

private fun readBackupConfirm(backupConfirm: MutableState<String>): String = backupConfirm.value

internal fun setBackupConfirm(backupConfirm: MutableState<String>, value: String) { backupConfirm.value = value }

private fun readBackupError(backupError: MutableState<String?>): String? = backupError.value

internal fun setBackupError(backupError: MutableState<String?>, value: String?) { backupError.value = value }

/**
 * Each accessor from here down reads or writes one wizard state and adds no logic.
 */
internal fun getSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>): BackgroundSyncSetting = syncSetting.value

internal fun setSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>, value: BackgroundSyncSetting) { syncSetting.value = value }

internal fun readSyncedThings(syncedThings: MutableState<List<SyncedThing>>): List<SyncedThing> = syncedThings.value

internal fun writeSyncedThings(syncedThings: MutableState<List<SyncedThing>>, value: List<SyncedThing>) { syncedThings.value = value }

/**
 * Launches and returns the job that applies the wizard's choices in order: region, tags, an
 * optional Work event, the completion flags and the backup mode. It then clears the session and
 * calls onComplete.
 */
internal fun finishSetup(
    scope: CoroutineScope,
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    autofillManager: AutofillManager?,
    onComplete: () -> Unit,
    selectedRegion: MutableState<String>,
    tagSelections: MutableState<Map<String, Boolean>>,
    customTags: MutableState<List<EventTag>>,
    workRecurrence: MutableState<String>,
    workDsl: MutableState<String>,
    workStartTime: MutableState<LocalTime>,
    workEndTime: MutableState<LocalTime>,
    workEndDayOffset: MutableState<Int>,
    backupMode: MutableState<BackupMode>,
    backupPassword: MutableState<String>,
    createWorkEvent: Boolean,
): Job = scope.launch {
    // The region is set first, before any tag or event is added.
    state.changeRegion(getSelectedRegion(selectedRegion))
    // A default tag is added only when its entry is exactly true, so a missing entry counts as
    // off.
    DEFAULT_TAGS.filter { getTagSelections(tagSelections)[it.name] == true }
        .forEach { tag ->
            val colour = Colour.fromHex(tag.hex) ?: return@forEach
            state.addTag(tag.name, colour, currentTheme)
        }
    // A custom tag is added unless its entry is exactly false, so one missing from the map counts
    // as on; its colour is resolved for the current theme.
    getCustomTags(customTags).forEach { tag ->
        if (getTagSelections(tagSelections)[tag.name] != false) {
            state.addTag(tag.name, tag.colourForTheme(currentTheme), currentTheme)
        }
    }

    if (createWorkEvent) {
        // Looked up after the tags above are added, so a Work tag added a moment ago is found.
        // Without such a tag no Work event is made, even when one was asked for.
        val workTag = state.tags.firstOrNull { it.name.equals(WORK_EVENT_NAME, ignoreCase = true) }
        if (workTag != null) {
            // Parsing runs on the Default dispatcher, off the main thread.
            val generatedDsl = withContext(Dispatchers.Default) {
                parseWorkDsl(state, workRecurrence, workDsl)
            }
            // A blank result falls back to the DSL already held in workDsl.
            val dsl = generatedDsl.ifBlank { getWorkDsl(workDsl) }
            // Times become minutes since midnight of the start day, and the end adds 1440 minutes
            // for each day of offset.
            val startMinutes = getWorkStartTime(workStartTime).hour * 60 + getWorkStartTime(workStartTime).minute
            val endMinutes = getWorkEndTime(workEndTime).hour * 60 + getWorkEndTime(workEndTime).minute + getWorkEndDayOffset(workEndDayOffset) * 24 * 60
            // Example: 09:00 to 17:00 with offset 0 gives 1020 - 540 = 480, written "8h0m". 22:00
            // to 06:30 with offset 1 gives 1830 - 1320 = 510, written "8h30m". 22:00 to 06:00 with
            // offset 0 gives 360 - 1320 = -960, so the fallback applies.
            val durationMinutes = endMinutes - startMinutes
            // Falls back to an eight-hour shift when the end is not after the start.
            val durationStr = if (durationMinutes > 0) "${durationMinutes / 60}h${durationMinutes % 60}m" else "8h0m"

            // Each run adds a new event under a random id.
            state.addEvent(
                id = Uuid.random().toString(),
                title = WORK_EVENT_NAME,
                time = getWorkStartTime(workStartTime),
                tags = listOf(workTag),
                dslRule = dsl,
                duration = durationStr,
                eventColour = ColourLightDark(
                    getDefaultColour(currentTheme, state.repository),
                    currentTheme,
                ),
                currentTheme = currentTheme
            )
        }
    }

    // Both flags are set before backup enrolment, so they stay set even if enrolment throws.
    state.repository.setupCompleted = true
    state.repository.defaultAlertsIntroduced = true

    // If enrolment fails, setup still completes.
    runCatching {
        // The password is read only in Encrypted mode. Autofill is committed only when that mode
        // was applied without an exception.
        val password = if (getBackupMode(backupMode) == BackupMode.Encrypted) readBackupPassword(backupPassword).toCharArray() else null
        platformBackupController().applyMode(getBackupMode(backupMode), password)
    }.onSuccess { if (getBackupMode(backupMode) == BackupMode.Encrypted) autofillManager?.commit() }

    // The session is cleared before onComplete, as in completeSetup.
    SetupWizardSession.clear()
    onComplete()
}

/**
 * Draws the restore page's header, the restore step and the footer. The shared overflow flag
 * decides whether Restore and Set up as new sit in the card or in the footer.
 */
@Composable
private fun BoxScope.restorePhaseContent(
    colors: CalendarColors,
    inter: FontFamily,
    totalSteps: Int,
    busy: Boolean,
    onRestore: () -> Unit,
    onSetUpAsNew: () -> Unit,
    headerFont: FontFamily,
    backup: RestorableBackup,
    password: String,
    onPasswordChange: (String) -> Unit,
    errorText: String?,
    scroll: ScrollState,
    overflowedState: MutableState<Boolean>,
) {
    // Read through the state handed in by RestorePhase, whose LaunchedEffect sets it.
    var overflowed by overflowedState
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // totalSteps is 12 or RESTORE_JOURNEY_STEPS, chosen by RestorePhase from whether a
        // password has been typed.
        SetupHeader(0, colors, inter, totalSteps)
        Box(Modifier.weight(1f), Alignment.TopStart) {
            StepRestoreBackup(
                colors, inter, headerFont, backup, password, onPasswordChange, errorText,
                busy = busy, onRestore = onRestore, onSetUpAsNew = onSetUpAsNew,
                inlineButtons = !overflowed, scrollState = scroll,
            )
            ContentEdgeShadow(colors)
            SetupHelpTopic()
        }
        // Back is a no-op on the first step.
        SetupFooter(
            currentStep = 0,
            colors = colors,
            inter = inter,
            onBack = remember { {} },
            // While the content fits, Restore / Set up as new are shown in the card
            // itself; once it overflows, they are hidden there and pinned here instead.
            primaryAction = if (overflowed)
                FooterAction(if (busy) "Restoring…" else "Restore", onClick = onRestore)
            else null,
            // Always show "Set up as new" next to a visible Restore, so the choice is clear.
            secondaryAction = if (overflowed) FooterAction("Set up as new", onClick = onSetUpAsNew) else null,
        )
    }
}
