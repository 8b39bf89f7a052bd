/*
 * Top-level helpers for the setup wizard: the actions that move between steps and the callbacks
 * that record the user's choices in Compose MutableState cells. Every read and write goes through
 * the get/set pairs at the end of the file. Collection values are replaced with a new map, list or
 * set instead of being changed in place, so Compose sees a new value and recomposes. Step changes
 * are plain integer writes through setCurrentStep. Longer work, such as restoring a backup,
 * loading synced items and finishing setup, is launched on the CoroutineScope the caller passes
 * in.
 */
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
import kotlinx.coroutines.Job
import com.ralrazo.background.SyncedThing
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import androidx.compose.runtime.MutableIntState
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.data.location.Location

/**
 * Hands every wizard choice to finishSetup and returns its Job. The pending work-event flag is
 * read once, when this runs, and passed as a plain Boolean. A later change to that cell does not
 * reach the launched work.
 */
private fun finishSetupAction(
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
    pendingCreateWorkEvent: MutableState<Boolean>
): Job = finishSetup(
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
    createWorkEvent = getPendingCreateWorkEvent(pendingCreateWorkEvent)
)

/**
 * With no birthday candidates the wizard finishes at once. Otherwise it moves to step 10, so an
 * empty list never shows a step with nothing to confirm.
 */
private fun continueAfterBirthdays(
    completeSetup: () -> Unit,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    currentStep: MutableState<Int>
): Unit = if (getBirthdayCandidates(birthdayCandidates).isEmpty()) completeSetup() else setCurrentStep(currentStep, 10)

/**
 * Builds the birthday candidates synchronously from every raw event in the repository, then
 * launches the synced-item loading that continues the wizard. The candidates are stored before the
 * coroutine starts, so they are already set when control moves on.
 */
private fun leaveConnectAccountsStep(
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    backgroundSync: BackgroundSyncPlatform?,
    afterBackgroundSync: () -> Unit,
    syncedThings: MutableState<List<SyncedThing>>,
    currentStep: MutableState<Int>
) {
    // Birthday colours are picked to differ from the background and from colours existing events already use.
    val allEvents = state.repository.getAllRawEvents()
    // Any theme other than DARK uses the light sand background.
    val backgroundColour = Colour(if (currentTheme == ThemeColourTransformer.Theme.DARK) darkSandColors.bg else lightSandColors.bg)
    // Gives one colour per existing event, resolved for the current theme. Repeated colours stay
    // in the list.
    val existingColours = allEvents.map { it.eventColour.colourForTheme(currentTheme) }
    setBirthdayCandidates(birthdayCandidates, buildBirthdayCandidates(allEvents, backgroundColour, existingColours))
    scope.launch { loadSyncedThingsAndContinue(backgroundSync, state, afterBackgroundSync, syncedThings, currentStep) }
}

/**
 * Stores the chosen setting in the repository before settingChanged is called, then continues.
 * With a null platform, only the store and the continuation happen.
 */
private fun applyBackgroundSync(
    state: CalendarState,
    backgroundSync: BackgroundSyncPlatform?,
    afterBackgroundSync: () -> Unit,
    syncSetting: MutableState<BackgroundSyncSetting>
) {
    state.repository.backgroundSyncSetting = getSyncSetting(syncSetting)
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
    // Clears a leftover true flag when the step is skipped, so finishSetupAction does not pass a
    // request to create a work event the user never saw.
    if (!getWorkStepShown(workStepShown)) setPendingCreateWorkEvent(pendingCreateWorkEvent, false)
    // Step 5 when the work step is offered, otherwise step 6.
    setCurrentStep(currentStep, if (getWorkStepShown(workStepShown)) 5 else 6)
}

private fun confirmBirthdaysAction(
    state: CalendarState,
    currentTheme: ThemeColourTransformer.Theme,
    completeSetup: () -> Unit,
    birthdayCandidates: MutableState<List<BirthdayCandidate>>
) {
    // Passes the whole candidate list, included and excluded entries alike, with the current
    // theme. Setup completes only after this call returns.
    state.confirmBirthdays(getBirthdayCandidates(birthdayCandidates), currentTheme)
    completeSetup()
}

private fun restoreAction(
    scope: CoroutineScope,
    restoring: MutableState<Boolean>,
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
    onRestartRequested: () -> Unit
) {
    // Ignores the tap while a restore is running or when the password is empty or only whitespace.
    if (!getRestoring(restoring) && getRestorePassword(restorePassword).isNotBlank()) {
        // Marking the restore as running before the launch makes a second tap, before the
        // coroutine starts, fail the guard above. Any earlier error is cleared so it is not shown
        // during the new attempt.
        setRestoring(restoring, true)
        setRestoreError(restoreError, null)
        scope.launch { restoreEncryptedBackup(onRestartRequested, restorePassword, restoreError, restoring) }
    }
}

private fun updateNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>, it: AddAlertUiState): Unit =
    setNewAlertSheet(newAlertSheet, it)

/**
 * Adds the saved alert as a new option and selects it at once by its alert id. Setting the sheet
 * state to null closes the sheet.
 */
private fun onAlertSaved(
    customAlerts: MutableState<List<SetupAlertOption>>,
    alertSelection: MutableState<Set<String>>,
    newAlertSheet: MutableState<AddAlertUiState?>,
    saved: AddAlertUiState
) {
    val alert = saved.toDefaultAlert()
    // The option list is appended without checking ids, so saving the same alert twice gives two
    // options.
    setCustomAlerts(customAlerts, getCustomAlerts(customAlerts) + SetupAlertOption(alert, alert.setupTitle()))
    // The selection is a Set, so an id that is already there stays a single entry.
    setAlertSelection(alertSelection, getAlertSelection(alertSelection) + alert.alert.id)
    setNewAlertSheet(newAlertSheet, null)
}

/**
 * The string the picker reports is ignored. Dismissing only hides the picker.
 */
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
    // Creates the tag through CalendarState.addTag with the current theme, adds it to the custom
    // tags and marks its name as selected. If a selection with that name already exists, it is
    // overwritten to true.
    val newTag = createTag(state, currentTheme, name, colour)
    setCustomTags(customTags, getCustomTags(customTags) + newTag)
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = true })
    return newTag
}

private fun onOverlayPermission(overlayGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setOverlayGranted(overlayGranted, granted)

private fun onNotificationsPermission(notificationsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setNotificationsGranted(notificationsGranted, granted)

private fun onAlarmsPermission(alarmsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setAlarmsGranted(alarmsGranted, granted)

/**
 * Each edit clears the last restore error, so a message about an old password does not stay on
 * screen.
 */
private fun onRestorePasswordChanged(
    restorePassword: MutableState<String>,
    restoreError: MutableState<String?>,
    it: String
) {
    setRestorePassword(restorePassword, it)
    setRestoreError(restoreError, null)
}

private fun onOverlayGranted(overlayGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setOverlayGranted(overlayGranted, granted)

private fun onNotificationsGranted(notificationsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setNotificationsGranted(notificationsGranted, granted)

private fun onAlarmsGranted(alarmsGranted: MutableState<Boolean>, granted: Boolean): Unit =
    setAlarmsGranted(alarmsGranted, granted)

private fun onRegionSelected(selectedRegion: MutableState<String>, it: String): Unit =
    setSelectedRegion(selectedRegion, it)

/**
 * A tag with no entry counts as unselected, so the first toggle sets it to true.
 */
private fun onTagToggled(tagSelections: MutableState<Map<String, Boolean>>, name: String): Unit =
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = !(this[name] ?: false) })

/**
 * A tag with no entry counts as selected, so the first toggle sets it to false. Use this variant
 * for tags shown as selected by default. For example, an absent "Sport" becomes false here but
 * true in onTagToggled.
 */
private fun onTagToggledDefaultTrue(tagSelections: MutableState<Map<String, Boolean>>, name: String): Unit =
    setTagSelections(tagSelections, getTagSelections(tagSelections).toMutableMap().apply { this[name] = !(this[name] ?: true) })

private fun onWorkRecurrenceSelected(workRecurrence: MutableState<String>, it: String): Unit =
    setWorkRecurrence(workRecurrence, it)

private fun onWorkStartTimeSelected(workStartTime: MutableState<LocalTime>, it: LocalTime): Unit =
    setWorkStartTime(workStartTime, it)

/**
 * The time and its day offset are written together, so both always come from the same pick.
 */
private fun onWorkEndTimeSelected(
    workEndTime: MutableState<LocalTime>,
    workEndDayOffset: MutableState<Int>,
    time: LocalTime,
    dayOffset: Int
) {
    setWorkEndTime(workEndTime, time)
    setWorkEndDayOffset(workEndDayOffset, dayOffset)
}

/**
 * Toggles set membership. For example, with {"a","b"}, toggling "a" gives {"b"}, and toggling "c"
 * gives {"b","c"}.
 */
private fun onAlertToggled(alertSelection: MutableState<Set<String>>, id: String): Unit = setAlertSelection(
    alertSelection,
    if (getAlertSelection(alertSelection).contains(id)) getAlertSelection(alertSelection) - id else getAlertSelection(alertSelection) + id
)

/**
 * At most one preview is open. Tapping the open one closes it, and tapping another switches to
 * that one.
 */
private fun onAlertPreviewToggled(openAlertPreview: MutableState<String?>, id: String): Unit =
    setOpenAlertPreview(openAlertPreview, if (getOpenAlertPreview(openAlertPreview) == id) null else id)

/**
 * Changing the mode clears any backup error, as the password and confirmation handlers below also
 * do.
 */
private fun onBackupModeSelected(
    backupMode: MutableState<BackupMode>,
    backupError: MutableState<String?>,
    it: BackupMode
) {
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

/**
 * Flips included on every candidate whose series id matches. An unknown id leaves the contents
 * unchanged, though a new list is still assigned.
 */
private fun onBirthdaySeriesToggled(birthdayCandidates: MutableState<List<BirthdayCandidate>>, seriesId: String): Unit =
    setBirthdayCandidates(
        birthdayCandidates,
        getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(included = !it.included) else it }
    )

/**
 * Replaces the colour only on candidates of the matching series. The others are kept as they are.
 */
private fun onBirthdayColourSelected(
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    seriesId: String,
    colour: Colour
): Unit = setBirthdayCandidates(
    birthdayCandidates,
    getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(colour = colour) else it }
)

/**
 * Replaces the date only on candidates of the matching series, in the same way as the colour
 * handler.
 */
private fun onBirthdayDateSelected(
    birthdayCandidates: MutableState<List<BirthdayCandidate>>,
    seriesId: String,
    date: LocalDate
): Unit = setBirthdayCandidates(
    birthdayCandidates,
    getBirthdayCandidates(birthdayCandidates).map { if (it.series.id == seriesId) it.copy(date = date) else it }
)

// Read and write accessors for the setup wizard's delegated state cells.

private fun getCurrentStep(currentStep: MutableState<Int>): Int = currentStep.value

/**
 * Public, so code outside this file can move the wizard to a step by number.
 */
fun setCurrentStep(currentStep: MutableState<Int>, value: Int) { currentStep.value = value }

private fun getOverflowStep(overflowStep: MutableState<Int>): Int = overflowStep.value

private fun setOverflowStep(overflowStep: MutableState<Int>, value: Int) { overflowStep.value = value }

private fun getNotificationsGranted(notificationsGranted: MutableState<Boolean>): Boolean = notificationsGranted.value

private fun setNotificationsGranted(notificationsGranted: MutableState<Boolean>, value: Boolean) { notificationsGranted.value = value }

private fun getAlarmsGranted(alarmsGranted: MutableState<Boolean>): Boolean = alarmsGranted.value

private fun setAlarmsGranted(alarmsGranted: MutableState<Boolean>, value: Boolean) { alarmsGranted.value = value }

private fun getOverlayGranted(overlayGranted: MutableState<Boolean>): Boolean = overlayGranted.value

private fun setOverlayGranted(overlayGranted: MutableState<Boolean>, value: Boolean) { overlayGranted.value = value }

/**
 * Internal read access, used together with the other internal getters below so the wizard's
 * choices can be read outside this file.
 */
internal fun getSelectedRegion(selectedRegion: MutableState<String>): String = selectedRegion.value

private fun setSelectedRegion(selectedRegion: MutableState<String>, value: String) { selectedRegion.value = value }

internal fun getTagSelections(tagSelections: MutableState<Map<String, Boolean>>): Map<String, Boolean> = tagSelections.value

private fun setTagSelections(tagSelections: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) { tagSelections.value = value }

internal fun getCustomTags(customTags: MutableState<List<EventTag>>): List<EventTag> = customTags.value

private fun setCustomTags(customTags: MutableState<List<EventTag>>, value: List<EventTag>) { customTags.value = value }

private fun getShowTagPicker(showTagPicker: MutableState<Boolean>): Boolean = showTagPicker.value

private fun setShowTagPicker(showTagPicker: MutableState<Boolean>, value: Boolean) { showTagPicker.value = value }

private fun getBirthdayCandidates(birthdayCandidates: MutableState<List<BirthdayCandidate>>): List<BirthdayCandidate> = birthdayCandidates.value

private fun setBirthdayCandidates(birthdayCandidates: MutableState<List<BirthdayCandidate>>, value: List<BirthdayCandidate>) { birthdayCandidates.value = value }

fun getWorkRecurrence(workRecurrence: MutableState<String>): String = workRecurrence.value

private fun setWorkRecurrence(workRecurrence: MutableState<String>, value: String) { workRecurrence.value = value }

internal fun getWorkDsl(workDsl: MutableState<String>): String = workDsl.value

/**
 * Public writer for the work rule text, while its reader is internal.
 */
fun setWorkDsl(workDsl: MutableState<String>, value: String) { workDsl.value = value }

internal fun getWorkStartTime(workStartTime: MutableState<LocalTime>): LocalTime = workStartTime.value

private fun setWorkStartTime(workStartTime: MutableState<LocalTime>, value: LocalTime) { workStartTime.value = value }

internal fun getWorkEndTime(workEndTime: MutableState<LocalTime>): LocalTime = workEndTime.value

private fun setWorkEndTime(workEndTime: MutableState<LocalTime>, value: LocalTime) { workEndTime.value = value }

internal fun getWorkEndDayOffset(workEndDayOffset: MutableState<Int>): Int = workEndDayOffset.value

private fun setWorkEndDayOffset(workEndDayOffset: MutableState<Int>, value: Int) { workEndDayOffset.value = value }

/**
 * Read by finishSetupAction at the moment setup finishes.
 */
private fun getPendingCreateWorkEvent(pendingCreateWorkEvent: MutableState<Boolean>): Boolean = pendingCreateWorkEvent.value

private fun setPendingCreateWorkEvent(pendingCreateWorkEvent: MutableState<Boolean>, value: Boolean) { pendingCreateWorkEvent.value = value }

private fun getWorkStepShown(workStepShown: MutableState<Boolean>): Boolean = workStepShown.value

private fun setWorkStepShown(workStepShown: MutableState<Boolean>, value: Boolean) { workStepShown.value = value }

private fun getHome(home: MutableState<Location?>): Location? = home.value

private fun setHome(home: MutableState<Location?>, value: Location?) { home.value = value }

private fun getRestorable(restorable: MutableState<RestorableBackup?>): RestorableBackup? = restorable.value

private fun setRestorable(restorable: MutableState<RestorableBackup?>, value: RestorableBackup?) { restorable.value = value }

private fun getRestoreChecked(restoreChecked: MutableState<Boolean>): Boolean = restoreChecked.value

private fun setRestoreChecked(restoreChecked: MutableState<Boolean>, value: Boolean) { restoreChecked.value = value }

private fun getShowingRestoreStep(showingRestoreStep: MutableState<Boolean>): Boolean = showingRestoreStep.value

private fun setShowingRestoreStep(showingRestoreStep: MutableState<Boolean>, value: Boolean) { showingRestoreStep.value = value }

fun getRestorePassword(restorePassword: MutableState<String>): String = restorePassword.value

private fun setRestorePassword(restorePassword: MutableState<String>, value: String) { restorePassword.value = value }

private fun getRestoreError(restoreError: MutableState<String?>): String? = restoreError.value

/**
 * Public along with setRestoring, so the launched restore can report an error and clear the
 * running flag from outside this file.
 */
fun setRestoreError(restoreError: MutableState<String?>, value: String?) { restoreError.value = value }

private fun getRestoring(restoring: MutableState<Boolean>): Boolean = restoring.value

/**
 * Must be reset to false when a restore ends, or restoreAction will ignore every later tap.
 */
fun setRestoring(restoring: MutableState<Boolean>, value: Boolean) { restoring.value = value }

private fun getImportingBackupFile(importingBackupFile: MutableState<Boolean>): Boolean = importingBackupFile.value

private fun setImportingBackupFile(importingBackupFile: MutableState<Boolean>, value: Boolean) { importingBackupFile.value = value }

private fun getAlertSelection(alertSelection: MutableState<Set<String>>): Set<String> = alertSelection.value

/**
 * Holds alert ids. onAlertToggled and onAlertSaved add and remove ids here.
 */
private fun setAlertSelection(alertSelection: MutableState<Set<String>>, value: Set<String>) { alertSelection.value = value }

private fun getCustomAlerts(customAlerts: MutableState<List<SetupAlertOption>>): List<SetupAlertOption> = customAlerts.value

private fun setCustomAlerts(customAlerts: MutableState<List<SetupAlertOption>>, value: List<SetupAlertOption>) { customAlerts.value = value }

private fun getOpenAlertPreview(openAlertPreview: MutableState<String?>): String? = openAlertPreview.value

private fun setOpenAlertPreview(openAlertPreview: MutableState<String?>, value: String?) { openAlertPreview.value = value }

private fun getNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>): AddAlertUiState? = newAlertSheet.value

/**
 * A null value means the add-alert sheet is closed.
 */
private fun setNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>, value: AddAlertUiState?) { newAlertSheet.value = value }

internal fun getBackupMode(backupMode: MutableState<BackupMode>): BackupMode = backupMode.value

private fun setBackupMode(backupMode: MutableState<BackupMode>, value: BackupMode) { backupMode.value = value }

/**
 * Uses MutableIntState.intValue, which holds the count as a primitive Int without boxing.
 */
private fun getBackupRefusals(backupRefusals: MutableIntState): Int = backupRefusals.intValue

private fun setBackupRefusals(backupRefusals: MutableIntState, value: Int) { backupRefusals.intValue = value }
