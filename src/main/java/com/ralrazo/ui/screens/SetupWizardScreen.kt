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
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.TagPickerBottomSheet
import com.ralrazo.ui.screens.backupfile.BackupFileEntry
import com.ralrazo.ui.screens.backupfile.BackupFileImportFlow
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.setup_wizard.components.REGIONS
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
        workStepShown.value = shouldOfferWorkEvent(state.repository.getAllRawEvents())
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
        state.confirmBirthdays(birthdayCandidates.value, currentTheme)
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
                state.addTag(name, colour, currentTheme)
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

/**
 * Restore prompt shown when a restorable backup exists. Restoring needs the backup password, and
 * "Set up as new" leaves the backup alone and goes on with setup.
 */
@Composable
private fun RestorePhase(
    colors: CalendarColors, inter: FontFamily, headerFont: FontFamily, backup: RestorableBackup,
    password: String, onPasswordChange: (String) -> Unit, errorText: String, busy: Boolean,
    onRestore: () -> Unit, onSetUpAsNew: () -> Unit,
) {
    // Once a password is entered the step dots count the short restore route
    // instead of the full 12-step wizard.
    val stepCount = if (password.isBlank()) 12 else 2
    val scroll = remember { ScrollState(0) }
    var overflowed by remember { mutableStateOf(false) }
    // The flag latches: it turns true the first time the content is taller than the viewport and
    // never goes back to false, so the glow stays even after a resize removes the overflow.
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed = true }
    HelpLayer(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll)
                .overflowGlow(scroll, overflowed, colors.bg.raised).padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The restore prompt is always the first dot. Only the dot count changes with the
            // password.
            StepDots(current = 0, stepCount = stepCount, o = colors)
            Spacer(Modifier.height(24.dp))
            Text(
                "Restore your backup?",
                color = colors.text,
                fontSize = Type.display,
                fontFamily = headerFont,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            // Recomputed only when the timestamp string changes. A string that Instant.parse
            // rejects gives null instead of throwing, and the line then shows "?". The time is
            // shown in the device's current zone.
            val whenLine = remember(backup.generatedAtIso) {
                backup.generatedAtIso
                    .runCatching { Instant.parse(this).atZone(ZoneId.systemDefault()) }
                    .getOrNull()
                    ?.format(java.time.format.DateTimeFormatter.ofPattern("EEE, MMM d yyyy 'at' h:mm a"))
            }
            Text(
                buildString {
                    append("An Orbit backup was found (saved ")
                    append(whenLine ?: "?")
                    append(", ")
                    append(backup.eventCount)
                    append(" events")
                    // Meta entries are mentioned only when there is at least one, so a backup
                    // without them reads "N events" alone.
                    if (backup.dayMetaCount > 0) append(", ${backup.dayMetaCount} meta entries")
                    append(
                        "). It's encrypted with your backup password — enter it below to bring your " +
                            "data back and skip event setup.",
                    )
                },
                color = colors.text2,
                fontSize = Type.body,
            )
            Spacer(Modifier.height(16.dp))
            // The field is masked and single-line. Every keystroke goes to the caller, which owns
            // the password state.
            OutlinedTextField(
                value = password,
                onValueChange = onPasswordChange,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { label("Backup password", colors, inter) },
                colors = fieldColors(colors),
                modifier = Modifier.fillMaxWidth().userInput(
                    "SetupWizard.restorePassword",
                    label = "Backup password field",
                    group = "SetupWizard",
                ),
            )
            // The spacer sits inside the check, so no gap is left when there is no error.
            if (errorText.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(errorText, color = colors.danger, fontSize = Type.small)
            }
            Spacer(Modifier.height(16.dp))
            // Taps while busy do nothing. This stops a second restore from starting while one is
            // already running.
            GhostButton(if (busy) "Restoring…" else "Restore") {
                if (!busy) onRestore()
            }
            Spacer(Modifier.height(10.dp))
            GhostButton("Set up as new") { onSetUpAsNew() }
        }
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
    val scroll = remember { ScrollState(0) }
    var overflowed by remember { mutableStateOf(false) }
    // Same one-way overflow latch as the restore screen.
    LaunchedEffect(scroll.maxValue) { if (scroll.maxValue > 0) overflowed = true }
    HelpLayer(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll)
                .overflowGlow(scroll, overflowed, colors.bg.raised).padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Outlined.Lock, null, tint = colors.accent, modifier = Modifier.size(36.dp))
            Spacer(Modifier.height(20.dp))
            Text(
                "Permissions",
                color = colors.text,
                fontSize = Type.display,
                fontFamily = headerFont,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "These come from your backup or transfer — Orbit just needs " +
                    "permission to work on this device before things like " +
                    "alerts and the clock widget start up.",
                color = colors.text2,
                fontSize = Type.body,
            )
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(colors.shape.large)
                    .background(colors.bg.raised)
                    .border(1.dp, colors.border, colors.shape.large),
            ) {
                PermissionRow(
                    icon = Icons.Outlined.Notifications,
                    title = "Notifications",
                    why = "Needed for event and alert reminders.",
                    granted = notificationsGranted,
                    onRequest = onRequestNotifications,
                    o = colors,
                )
                // A 0.5dp row acts as a hairline divider between permission rows.
                Row(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border)) {}
                PermissionRow(
                    icon = Icons.Outlined.Alarm,
                    title = "Exact alarms",
                    why = "Needed to fire alerts at the exact minute you set.",
                    granted = alarmsGranted,
                    onRequest = onRequestAlarms,
                    o = colors,
                )
                // The overlay row is only shown when a request callback is given.
                if (onRequestOverlay != null) {
                    // The divider sits inside the check, so the card never ends with a stray line
                    // when the overlay row is hidden.
                    Row(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border)) {}
                    PermissionRow(
                        icon = Icons.Outlined.Layers,
                        title = "Draw over other apps",
                        why = "Needed for a manually broadcast event to appear " +
                            "on the live clock widget.",
                        granted = overlayGranted,
                        onRequest = onRequestOverlay,
                        o = colors,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // Done never checks the granted flags, so setup can finish with any permission still
            // denied.
            PrimaryButton("Done") { onDone() }
        }
    }
}

internal const val WORK_EVENT_NAME = "Work"

private fun readBackupPassword(backupPassword: MutableState<String>): String = backupPassword.value

internal fun setBackupPassword(backupPassword: MutableState<String>, value: String) { backupPassword.value = value }

private fun readBackupConfirm(backupConfirm: MutableState<String>): String = backupConfirm.value

internal fun setBackupConfirm(backupConfirm: MutableState<String>, value: String) { backupConfirm.value = value }

private fun readBackupError(backupError: MutableState<String>): String = backupError.value

internal fun setBackupError(backupError: MutableState<String>, value: String) { backupError.value = value }

internal fun getSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>): BackgroundSyncSetting = syncSetting.value

internal fun setSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>, value: BackgroundSyncSetting) { syncSetting.value = value }

internal fun readSyncedThings(syncedThings: MutableState<List<SyncedThing>>): List<SyncedThing> = syncedThings.value

internal fun writeSyncedThings(syncedThings: MutableState<List<SyncedThing>>, value: List<SyncedThing>) { syncedThings.value = value }

/**
 * Order matters: the region is set first, and tags are added before the Work tag is looked up in
 * state.tags. Setup is marked complete before backup enrolment runs.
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
    state.changeRegion(getSelectedRegion(selectedRegion))
    // Default tags are added only when explicitly selected, but custom tags are added unless
    // explicitly deselected, so a custom tag missing from the map counts as selected.
    DEFAULT_TAGS.filter { getTagSelections(tagSelections)[it.name] == true }
        .forEach { tag ->
            val colour = Colour.fromHex(tag.hex) ?: return@forEach
            state.addTag(tag.name, colour, currentTheme)
        }
    getCustomTags(customTags).forEach { tag ->
        if (getTagSelections(tagSelections)[tag.name] != false) {
            state.addTag(tag.name, tag.colourForTheme(currentTheme), currentTheme)
        }
    }

    if (createWorkEvent) {
        // Without a tag named Work (in any case), no work event is created.
        val workTag = state.tags.firstOrNull { it.name.equals(WORK_EVENT_NAME, ignoreCase = true) }
        if (workTag != null) {
            val generatedDsl = withContext(Dispatchers.Default) {
                parsedDsl(state, workRecurrence, workDsl)
            }
            // A blank generated rule falls back to the raw DSL text.
            val dsl = generatedDsl.ifBlank { getWorkDsl(workDsl) }
            val startMinutes = getWorkStartTime(workStartTime).hour * 60 + getWorkStartTime(workStartTime).minute
            // Each end-day offset adds 1440 minutes. For example, 22:00 to 06:00 with offset 1
            // gives 1800 - 1320 = 480, so "8h0m".
            val endMinutes = getWorkEndTime(workEndTime).hour * 60 + getWorkEndTime(workEndTime).minute + getWorkEndDayOffset(workEndDayOffset) * 24 * 60
            val durationMinutes = endMinutes - startMinutes
            // Falls back to an eight-hour shift when the end is not after the start.
            val durationStr = if (durationMinutes > 0) "${durationMinutes / 60}h${durationMinutes % 60}m" else "8h0m"

            state.addEvent(
                id = Uuid.random().toString(),
                name = WORK_EVENT_NAME,
                startTime = getWorkStartTime(workStartTime),
                tags = listOf(workTag),
                eventRecurrenceDslString = dsl,
                duration = durationStr,
                color = ColourLightDark(
                    getDefaultColour(currentTheme, state.repository),
                    currentTheme,
                ),
                theme = currentTheme
            )
        }
    }

    state.repository.setSetupCompleted(true)
    state.repository.setDefaultAlertsIntroduced(true)

    // If enrolment fails, setup still completes.
    runCatching {
        // A password is passed only in Encrypted mode; other modes get null.
        val password = if (getBackupMode(backupMode) == BackupMode.Encrypted) readBackupPassword(backupPassword).toCharArray() else null
        // Autofill is committed only when applyMode returns without throwing in Encrypted mode.
        platformBackupController().applyMode(getBackupMode(backupMode), password)
    }.onSuccess { if (getBackupMode(backupMode) == BackupMode.Encrypted) autofillManager?.commit() }

    // The session is cleared and onComplete runs only after every write above has finished.
    SetupWizardSession.clear()
    onComplete()
}

/**
 * Lays out the restore step as header, weighted content box and footer. Restore and Set up as new
 * appear in exactly one place, chosen by overflowedState.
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
    backup: RestorableBackup?,
    password: String,
    onPasswordChange: (String) -> Unit,
    errorText: String?,
    scroll: ScrollState,
    overflowedState: MutableState<Boolean>,
) {
    // Delegated read of the hoisted state, so a change in overflow recomposes the card and the
    // footer together.
    var overflowed by overflowedState
    Column(
        Modifier.fillMaxSize().background(colors.bg).statusBarsPadding(),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // Index 0 matches the activeIndex passed to the footer.
        SetupHeader(0, colors, inter, totalSteps)
        // weight(1f) gives the box all height left after the header and footer, keeping the footer
        // at the bottom while the card scrolls inside it.
        Box(Modifier.weight(1f), Alignment.TopStart) {
            StepRestoreBackup(
                colors, inter, headerFont, backup, password, onPasswordChange, errorText,
                busy = busy, onRestore = onRestore, onSetUpAsNew = onSetUpAsNew,
                showActions = !overflowed, scroll = scroll,
            )
            // Placed after the step content so the Box draws it on top of the card.
            ContentEdgeShadow(colors)
            SetupHelpTopic()
        }
        // Back is a no-op on the first step.
        SetupFooter(
            activeIndex = 0,
            colors = colors,
            inter = inter,
            onBack = remember { {} },
            // While the content fits, Restore / Set up as new are shown in the card
            // itself; once it overflows, they are hidden there and pinned here instead.
            enableAction = if (overflowed)
                FooterAction(if (busy) "Restoring…" else "Restore", onClick = onRestore)
            else null,
            // Always show "Set up as new" next to a visible Restore, so the choice is clear.
            secondaryAction = if (overflowed) FooterAction("Set up as new", onClick = onSetUpAsNew) else null,
        )
    }
}
