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
import com.ralrazo.backup.backupModeToOffer
import com.ralrazo.backup.platformBackupController
import com.ralrazo.data.location.Location
import com.ralrazo.help.HelpLayer
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.TagPickerBottomSheet
import com.ralrazo.ui.screens.backupfile.BackupFileEntry
import com.ralrazo.ui.screens.backupfile.BackupFileImportFlow
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.setup_wizard.components.REGIONS
import com.ralrazo.ui.screens.setup_wizard.initialSetupSelection
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

private const val RESTORE_JOURNEY_STEPS = 2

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
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val currentTheme = LocalCalendarThemeMode.current

    val currentStep = SetupWizardSession.keep("currentStep") { mutableStateOf(0) }
    // Keyed on the step, so every step starts scrolled to the top with its own maxValue.
    val stepScroll = remember(currentStep.value) { ScrollState(0) }
    // Once a step's content overflows the viewport, its buttons move into the fixed footer.
    val overflowStep = remember { mutableStateOf(-1) }
    // This effect only ever sets overflowStep, never clears it. Once a step has overflowed, its
    // buttons stay in the footer even if the content later fits, and again when that step is
    // revisited.
    LaunchedEffect(currentStep.value, stepScroll.maxValue) {
        if (stepScroll.maxValue > 0) {
            overflowStep.value = currentStep.value
        }
    }
    val buttonsInFooter = overflowStep.value == currentStep.value

    // Seeded once from the platform checks; afterwards only the request callbacks update these.
    val notificationsGranted = remember { mutableStateOf(hasNotificationPermission()) }
    val alarmsGranted = remember { mutableStateOf(hasExactAlarmPermission()) }
    val overlayGranted = remember { mutableStateOf(hasOverlayPermission()) }
    val selectedRegion = SetupWizardSession.keep("selectedRegion") { mutableStateOf(REGIONS[0]) }
    val tagSelections = SetupWizardSession.keep("tagSelections") {
        mutableStateOf(DEFAULT_TAGS.associate { it.name to it.defaultOn })
    }
    val customTags = SetupWizardSession.keep("customTags") { mutableStateOf<List<String>>(emptyList()) }
    val showTagPicker = remember { mutableStateOf(false) }
    val birthdayCandidates = SetupWizardSession.keep("birthdayCandidates") {
        mutableStateOf<List<String>>(emptyList())
    }
    val workRecurrence = SetupWizardSession.keep("workRecurrence") {
        mutableStateOf("Every weekday except bank holidays")
    }
    val workDsl = SetupWizardSession.keep("workDsl") { mutableStateOf("WD, !BankHolidays") }
    val workStartTime = SetupWizardSession.keep("workStartTime") { mutableStateOf(LocalTime(9, 0)) }
    val workEndTime = SetupWizardSession.keep("workEndTime") { mutableStateOf(LocalTime(17, 0)) }
    val workEndDayOffset = SetupWizardSession.keep("workEndDayOffset") { mutableIntStateOf(0) }
    val pendingCreateWorkEvent = SetupWizardSession.keep("pendingCreateWorkEvent") { mutableStateOf(false) }
    val workStepShown = SetupWizardSession.keep("workStepShown") { mutableStateOf(true) }
    val home = SetupWizardSession.keep("home") { mutableStateOf(state.savedPlaces.home?.location) }
    val setHome: (Location) -> Unit = { location ->
        home.value = location
        state.setHome(location)
    }
    val clearHome: () -> Unit = {
        home.value = null
        state.clearHome()
    }

    val restorable = SetupWizardSession.keep("restorable") { mutableStateOf<RestorableBackup?>(null) }
    val restoreChecked = SetupWizardSession.keep("restoreChecked") { mutableStateOf(false) }
    val showingRestoreStep = SetupWizardSession.keep("showingRestoreStep") { mutableStateOf(false) }
    val restorePassword = SetupWizardSession.keep("restorePassword") { mutableStateOf("") }
    val restoreError = remember { mutableStateOf<String?>(null) }
    val restoring = remember { mutableStateOf(false) }
    val importingBackupFile = remember { mutableStateOf(false) }
    // Evaluated once. A failing controller is treated as no pending permissions.
    val permissionsOnly = remember {
        runCatching { platformBackupController().permissionsPending() }.getOrDefault(false)
    }
    // Look for a backup to offer once; the permissions-only pass never offers one.
    LaunchedEffect(Unit) {
        // restoreChecked is kept in the session, so the backup lookup runs at most once until the
        // session is cleared.
        if (restoreChecked.value) return@LaunchedEffect
        restorable.value = if (permissionsOnly) {
            null
        } else {
            // Any failure while looking for a backup means no restore is offered.
            runCatching { platformBackupController().restorableBackup() }.getOrNull()
        }
        showingRestoreStep.value = restorable.value != null
        restoreChecked.value = true
    }

    val alertSelection = SetupWizardSession.keep("alertSelection") {
        mutableStateOf(initialSetupSelection(state.repository.appEventDefaults))
    }
    val customAlerts = SetupWizardSession.keep("customAlerts") {
        mutableStateOf<List<AddAlertUiState>>(emptyList())
    }
    val openAlertPreview = remember { mutableStateOf<AddAlertUiState?>(null) }
    val newAlertSheet = remember { mutableStateOf<AddAlertUiState?>(null) }
    val backupMode = SetupWizardSession.keep("backupMode") {
        mutableStateOf(
            backupModeToOffer(state.repository.setupCompleted) { platformBackupController().currentMode() }
        )
    }
    val backupRefusals = remember { mutableIntStateOf(0) }
    val backupPassword = SetupWizardSession.keep("backupPassword") { mutableStateOf("") }
    val backupConfirm = SetupWizardSession.keep("backupConfirm") { mutableStateOf("") }
    val backupError = remember { mutableStateOf<String?>(null) }
    val backgroundSync = LocalBackgroundSyncPlatform.current
    val syncSetting = SetupWizardSession.keep("syncSetting") {
        mutableStateOf(state.repository.backgroundSyncSetting)
    }
    val syncedThings = SetupWizardSession.keep("syncedThings") { mutableStateOf<List<String>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val autofillManager = LocalAutofillManager.current

    // A denied permission declines OS calendar sync, but the wizard still advances to step 1.
    val importAndAdvance: () -> Unit = {
        requestCalendarPermission { granted ->
            if (!granted) {
                state.declineOsCalendarSync()
            }
            currentStep.value = 1
        }
    }
    // Declining OS calendar sync happens only on a first-time setup. A rerun keeps the existing
    // choice.
    val startFresh: () -> Unit = {
        if (!state.repository.setupCompleted) {
            state.declineOsCalendarSync()
        }
        currentStep.value = 1
    }
    // The step advances without waiting for applyDefaultAlerts to finish.
    val leaveDefaultAlertsStep: () -> Unit = {
        scope.launch {
            state.applyDefaultAlerts(alertSelection.value, customAlerts.value)
        }
        currentStep.value = 7
    }
    // Only encrypted mode is validated. A blank password or a confirm that differs blocks the
    // step, and each refusal increments backupRefusals.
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
            currentStep.value = 8
        }
    }
    // pendingCreateWorkEvent is read before launching, so a later change cannot alter this run.
    // The session is cleared before onComplete so the next wizard starts fresh. If applySetup
    // throws, backup configuration, autofill commit and completion are all skipped.
    val completeSetup: () -> Unit = {
        val createWorkEvent = pendingCreateWorkEvent.value
        scope.launch {
            state.applySetup(
                region = selectedRegion.value,
                tagSelections = tagSelections.value,
                customTags = customTags.value,
                theme = currentTheme,
                createWorkEvent = createWorkEvent,
                workRecurrence = workRecurrence.value,
                workDsl = workDsl.value,
                workStartTime = workStartTime.value,
                workEndTime = workEndTime.value,
                workEndDayOffset = workEndDayOffset.value,
            )
            platformBackupController().configure(backupMode.value, backupPassword.value)
            autofillManager?.commit()
            SetupWizardSession.clear()
            onComplete()
        }
    }
    // Step 10 is shown only when there are birthday candidates to confirm; otherwise setup
    // finishes here.
    val afterBackgroundSync: () -> Unit = {
        if (birthdayCandidates.value.isEmpty()) {
            completeSetup()
        } else {
            currentStep.value = 10
        }
    }
    // Birthday candidates are awaited before choosing the next step. Step 9 is skipped when
    // nothing was synced or background sync is unsupported.
    val leaveConnectAccountsStep: () -> Unit = {
        scope.launch {
            birthdayCandidates.value = state.findBirthdayCandidates(currentTheme)
            if (syncedThings.value.isEmpty() || !backgroundSync.isSupported) {
                afterBackgroundSync()
            } else {
                currentStep.value = 9
            }
        }
    }
    // The setting is persisted before it is applied to the platform.
    val leaveBackgroundSyncStep: () -> Unit = {
        state.repository.backgroundSyncSetting = syncSetting.value
        backgroundSync.apply(syncSetting.value)
        afterBackgroundSync()
    }
    // The work step appears only when no work event exists yet, and creating one is pre-selected
    // whenever it appears.
    val leaveTagsStep: () -> Unit = {
        workStepShown.value = !state.hasWorkEvent()
        pendingCreateWorkEvent.value = workStepShown.value
        currentStep.value = if (workStepShown.value) 5 else 6
    }
    // Going back skips the steps that were not shown on the way forward.
    val stepBack: () -> Unit = {
        currentStep.value = when {
            // Back navigation must mirror the forward skips. At step 10 with nothing synced, step
            // 9 was skipped, so back goes to 8. At step 6 without the work step, back goes to 4.
            // At step 0 the step does not change.
            currentStep.value == 10 && syncedThings.value.isEmpty() -> 8
            currentStep.value == 6 && !workStepShown.value -> 4
            currentStep.value > 0 -> currentStep.value - 1
            else -> currentStep.value
        }
    }
    // Enabled only past step 0, so back at step 0 gets the platform's default handling.
    PlatformBackHandler(currentStep.value > 0) {
        stepBack()
    }
    val leaveConfirmBirthdaysStep: () -> Unit = {
        state.addBirthdays(birthdayCandidates.value, currentTheme)
        completeSetup()
    }
    // The restoring flag brackets the call so the restore step can show progress. A success clears
    // the session and requests a restart. A failure shows its message, or "Restore failed." when
    // it has none.
    val restoreNow: () -> Unit = {
        scope.launch {
            restoring.value = true
            restoreError.value = null
            val result = runCatching { platformBackupController().restore(restorePassword.value) }
            restoring.value = false
            result
                .onSuccess {
                    SetupWizardSession.clear()
                    onRestartRequested()
                }
                .onFailure { restoreError.value = it.message ?: "Restore failed." }
        }
    }
    // The discard runs in the background, while the restore step is hidden immediately and the
    // main steps are shown.
    val setUpAsNew: () -> Unit = {
        scope.launch {
            platformBackupController().discardRestorableBackup()
        }
        restorePassword.value = ""
        restoreError.value = null
        showingRestoreStep.value = false
    }

    newAlertSheet.value?.let { sheet ->
        AddAlarmScreen(
            sheet,
            { newAlertSheet.value = it },
            { saved ->
                customAlerts.value = customAlerts.value + saved
                // The saved alert is appended and the sheet closes. Delete is disallowed because
                // the alert is not stored yet.
                newAlertSheet.value = null
            },
            { newAlertSheet.value = null },
            allowDelete = false,
        )
    }

    if (showTagPicker.value) {
        TagPickerBottomSheet(
            customTags.value,
            "",
            { _ -> showTagPicker.value = false },
            { name: String, colour: Colour ->
                state.createTag(name, colour, currentTheme)
                // A newly created tag is added to the custom list and selected at once.
                customTags.value = customTags.value + name
                tagSelections.value = tagSelections.value + (name to true)
            },
            { showTagPicker.value = false },
        )
    }

    // Nothing is drawn until the backup check has run, so step content never flashes before the
    // restore step replaces it.
    if (!restoreChecked.value) {
        Box(Modifier.fillMaxSize().background(colors.bg))
        return
    }

    // The permissions-only pass skips the restore and setup steps. Finishing it clears the pending
    // flag and the session.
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

    val restoreBackup = restorable.value
    if (showingRestoreStep.value && restoreBackup != null) {
        RestorePhase(
            colors,
            inter,
            headerFont,
            restoreBackup,
            restorePassword.value,
            {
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
    // Steps 0 to 10 make 11. With a restorable backup the count is 12.
    val totalSteps = 11 + offset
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

    // A successful file import clears the session and restarts, like a restore.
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
