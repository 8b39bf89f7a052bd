package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.AutofillManager
import com.ralrazo.CalendarState
import com.ralrazo.background.BackgroundSyncPlatform
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.backup.BackupMode
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.save.confirmBirthdays
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.screens.setup_wizard.BirthdayCandidate
import com.ralrazo.ui.screens.setup_wizard.SetupAlertOption
import com.ralrazo.ui.screens.setup_wizard.buildBirthdayCandidates
import com.ralrazo.ui.screens.setup_wizard.setupTitle
import com.ralrazo.ui.screens.setup_wizard.shouldOfferWorkEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

private fun finishSetupAction(
    scope: CoroutineScope,
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    autofillManager: AutofillManager?,
    onComplete: () -> Unit,
    selectedRegion: MutableState<String?>,
    tagSelections: MutableState<Map<String, Boolean>>,
    customTags: MutableState<List<EventTag>>,
    workRecurrence: MutableState<String?>,
    workDsl: MutableState<String?>,
    workStartTime: MutableState<LocalTime>,
    workEndTime: MutableState<LocalTime>,
    workEndDayOffset: MutableState<Int>,
    backupMode: MutableState<BackupMode?>,
    backupPassword: MutableState<String>,
    pendingCreateWorkEvent: MutableState<Boolean>
): Unit = finishSetup(
    scope = scope,
    state = state,
    currentTheme = currentTheme,
    autofillManager = autofillManager,
    onComplete = onComplete,
    selectedRegion = selectedRegion,
    tagSelections = tagSelections,
    customTags = customTags,
    workRecurrence = workRecurrence,
    workDsl = workDsl,
    workStartTime = workStartTime,
    workEndTime = workEndTime,
    workEndDayOffset = workEndDayOffset,
    backupMode = backupMode,
    backupPassword = backupPassword,
    pendingCreateWorkEvent = getPendingCreateWorkEvent(pendingCreateWorkEvent)
)

/**
 * An empty candidate list finishes setup at once. Otherwise the wizard moves to step 10 to show
 * the candidates.
 */
private fun continueAfterBirthdays(
    completeSetup: () -> Unit,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    currentStep: MutableState<Int>
): Unit = if (getBirthdayCandidates(birthdayCandidates).isEmpty()) completeSetup() else setCurrentStep(currentStep, 10)

private fun leaveConnectAccountsStep(
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    backgroundSync: BackgroundSyncPlatform?,
    afterBackgroundSync: () -> Unit,
    syncedThings: MutableState<Int>,
    currentStep: MutableState<Int>
) {
    // Birthday colours are picked to differ from the background and from colours existing events already use.
    val allEvents = state.repository.getAllRawEvents()
    // Any theme other than DARK is measured against the light background.
    val backgroundColour = Colour(if (currentTheme == ThemeColourTransformer.Theme.DARK) darkSandColors.bg else lightSandColors.bg)
    val existingColours = allEvents.map { it.eventColour.colourForTheme(currentTheme) }
    setBirthdayCandidates(birthdayCandidates, buildBirthdayCandidates(allEvents, backgroundColour, existingColours))
    // Candidates are stored before the coroutine starts, so anything leaveConnectAccounts does
    // with currentStep already sees the built list.
    scope.launch { leaveConnectAccounts(backgroundSync, state, afterBackgroundSync, syncedThings, currentStep) }
}

private fun applyBackgroundSync(
    state: CalendarState,
    backgroundSync: BackgroundSyncPlatform?,
    afterBackgroundSync: () -> Unit,
    syncSetting: MutableState<BackgroundSyncSetting>
) {
    // The setting is persisted before settingChanged is called, so the platform reads the new
    // value. With a null backgroundSync it is only persisted.
    state.repository.setBackgroundSyncSetting(getSyncSetting(syncSetting))
    backgroundSync?.settingChanged()
    afterBackgroundSync()
}

private fun checkWorkStep(
    state: CalendarState,
    workStepShown: MutableState<Boolean>,
    pendingCreateWorkEvent: MutableState<Boolean>,
    currentStep: MutableState<Int>
) {
    // Skip the work step when no work event should be offered.
    setWorkStepShown(workStepShown, shouldOfferWorkEvent(state.repository.getAllRawEvents()))
    // When the work step is skipped, a pending create flag left at true would otherwise still
    // reach finishSetup.
    if (!getWorkStepShown(workStepShown)) setPendingCreateWorkEvent(pendingCreateWorkEvent, false)
    // Step 5 is the work step. Skipping it goes straight to step 6.
    setCurrentStep(currentStep, if (getWorkStepShown(workStepShown)) 5 else 6)
}

private fun confirmBirthdaysAction(
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    completeSetup: () -> Unit,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>
) {
    // Birthdays are saved with the current theme before setup completes.
    confirmBirthdays(state, getBirthdayCandidates(birthdayCandidates), currentTheme)
    completeSetup()
}

private fun restoreAction(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
    onRestartRequested: () -> Unit
) {
    // A restore already running or a blank password makes the tap do nothing. Restoring is set to
    // true before launching, so a second tap during the restore is ignored.
    if (!getRestoring(restoring) && getRestorePassword(restorePassword).isNotBlank()) {
        setRestoring(restoring, true)
        // Any previous error is cleared so it does not linger during the new attempt.
        setRestoreError(restoreError, null)
        scope.launch { restoreNow(onRestartRequested, restorePassword, restoreError, restoring) }
    }
}

private fun updateNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>, it: AddAlertUiState): Unit =
    setNewAlertSheet(newAlertSheet, it)

private fun onAlertSaved(
    customAlerts: MutableState<List<SetupAlertOption>>,
    alertSelection: MutableState<Set<String>>,
    newAlertSheet: MutableState<AddAlertUiState?>,
    saved: AddAlertUiState
) {
    val alert = saved.toDefaultAlert()
    // A saved alert is appended to the custom list and also selected, so it shows up already
    // enabled.
    setCustomAlerts(customAlerts, getCustomAlerts(customAlerts) + SetupAlertOption(alert, setupTitle(alert)))
    setAlertSelection(alertSelection, getAlertSelection(alertSelection) + alert.alert.id)
    // Clearing the sheet state closes the add-alert sheet.
    setNewAlertSheet(newAlertSheet, null)
}

private fun onTagPickerDismissed(showTagPicker: MutableState<Boolean>, it: String): Unit =
    setShowTagPicker(showTagPicker, false)

private fun onTagCreated(
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    customTags: MutableState<List<EventTag>>,
    tagSelections: MutableState<Map<String, Boolean>>,
    name: String,
    colour: Colour
): EventTag {
    val newTag = createTag(state, currentTheme, name, colour)
    setCustomTags(customTags, getCustomTags(customTags) + newTag)
    // The selection map is keyed by tag name, so the new tag is selected and any entry with the
    // same name is overwritten.
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = true })
    return newTag
}

private fun onOverlayPermission(overlayGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setOverlayGranted(overlayGranted, granted)

private fun onNotificationsPermission(notificationsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setNotificationsGranted(notificationsGranted, granted)

private fun onAlarmsPermission(alarmsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setAlarmsGranted(alarmsGranted, granted)

private fun onRestorePasswordChanged(
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
    it: String
) {
    // Editing the password clears the last restore error.
    setRestorePassword(restorePassword, it)
    setRestoreError(restoreError, null)
}

private fun onOverlayGranted(overlayGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setOverlayGranted(overlayGranted, granted)

private fun onNotificationsGranted(notificationsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setNotificationsGranted(notificationsGranted, granted)

private fun onAlarmsGranted(alarmsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setAlarmsGranted(alarmsGranted, granted)

private fun onRegionSelected(selectedRegion: MutableState<String?>, it: String): Unit =
    setSelectedRegion(selectedRegion, it)

private fun onTagToggled(tagSelections: MutableState<Map<String, Boolean>>, name: String): Unit =
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = !(this[name] ?: false) })

private fun onTagToggledDefaultTrue(tagSelections: MutableState<Map<String, Boolean>>, name: String): Unit =
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = !(this[name] ?: true) })

private fun onWorkRecurrenceSelected(workRecurrence: MutableState<String?>, it: String): Unit =
    setWorkRecurrence(workRecurrence, it)

private fun onWorkStartTimeSelected(workStartTime: MutableState<LocalTime>, it: LocalTime): Unit =
    setWorkStartTime(workStartTime, it)

private fun onWorkEndTimeSelected(
    workEndTime: MutableState<LocalTime>,
    workEndDayOffset: MutableState<Int>,
    time: LocalTime,
    dayOffset: Int
) {
    // The end time and its day offset are always updated together, so they cannot be out of step
    // with each other.
    setWorkEndTime(workEndTime, time)
    setWorkEndDayOffset(workEndDayOffset, dayOffset)
}

private fun onAlertToggled(alertSelection: MutableState<Set<String>>, id: String): Unit = setAlertSelection(
    alertSelection,
    if (getAlertSelection(alertSelection).contains(id)) getAlertSelection(alertSelection) - id else getAlertSelection(alertSelection) + id
)

private fun onAlertPreviewToggled(openAlertPreview: MutableState<String?>, id: String): Unit =
    setOpenAlertPreview(openAlertPreview, if (getOpenAlertPreview(openAlertPreview) == id) null else id)

private fun onBackupModeSelected(
    backupMode: MutableState<BackupMode?>,
    backupError: MutableState<String?>,
    it: BackupMode
) {
    // Changing the mode clears any backup error shown for the previous input.
    setBackupMode(backupMode, it)
    setBackupError(backupError, null)
}

private fun onBackupPasswordChanged(
    backupPassword: MutableState<String>,
    backupError: MutableState<String?>,
    it: String
) {
    setBackupPassword(backupPassword, it)
    setBackupError(backupError, null)
}

private fun onBackupConfirmChanged(
    backupConfirm: MutableState<String>,
    backupError: MutableState<String?>,
    it: String
) {
    setBackupConfirm(backupConfirm, it)
    setBackupError(backupError, null)
}

private fun createTag(state: CalendarState, currentTheme: ThemeColourTransformer.Theme, name: String, colour: Colour): EventTag = state.addTag(name, colour, currentTheme)

private fun onSyncSettingSelected(syncSetting: MutableState<BackgroundSyncSetting>, it: BackgroundSyncSetting): Unit =
    setSyncSetting(syncSetting, it)

private fun onBirthdaySeriesToggled(birthdayCandidates: MutableState<List<BirthdayCandidate>>, seriesId: String): Unit =
    setBirthdayCandidates(
        birthdayCandidates,
        getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(included = !it.included) else it }
    )

private fun onBirthdayColourSelected(
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    seriesId: String,
    colour: Colour
): Unit = setBirthdayCandidates(
    birthdayCandidates,
    getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(colour = colour) else it }
)

private fun onBirthdayDateSelected(
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    seriesId: String,
    date: LocalDate
): Unit = setBirthdayCandidates(
    birthdayCandidates,
    getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(date = date) else it }
)
