package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ralrazo.backup.BackupMode
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.data.location.Location
import com.ralrazo.models.EventTag
import com.ralrazo.ui.screens.setup_wizard.BirthdayCandidate
import com.ralrazo.ui.screens.setup_wizard.SetupAlertOption
import kotlinx.datetime.LocalTime

// Read and write accessors for the setup wizard's delegated state cells.

private fun getCurrentStep(currentStep: MutableState<Int>): Int = currentStep.value

/**
 * This setter is public so other files can move the wizard to another step. Any composable that
 * read the step through the getter is recomposed after the write.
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

private fun getSelectedRegion(selectedRegion: MutableState<String>): String = selectedRegion.value

private fun setSelectedRegion(selectedRegion: MutableState<String>, value: String) { selectedRegion.value = value }

private fun getTagSelections(tagSelections: MutableState<Map<String, Boolean>>): Map<String, Boolean> = tagSelections.value

/**
 * Readers are told of a change only when a new map is assigned here, so build a fresh map for each
 * update. The Map type offers no way to change the old one in place.
 */
private fun setTagSelections(tagSelections: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) { tagSelections.value = value }

private fun getCustomTags(customTags: MutableState<List<EventTag>>): List<EventTag> = customTags.value

/**
 * Works like the tag-selection setter: updates replace the whole list, because List gives no way
 * to change the current one.
 */
private fun setCustomTags(customTags: MutableState<List<EventTag>>, value: List<EventTag>) { customTags.value = value }

private fun getShowTagPicker(showTagPicker: MutableState<Boolean>): Boolean = showTagPicker.value

private fun setShowTagPicker(showTagPicker: MutableState<Boolean>, value: Boolean) { showTagPicker.value = value }

private fun getBirthdayCandidates(birthdayCandidates: MutableState<List<BirthdayCandidate>>): List<BirthdayCandidate> = birthdayCandidates.value

private fun setBirthdayCandidates(birthdayCandidates: MutableState<List<BirthdayCandidate>>, value: List<BirthdayCandidate>) { birthdayCandidates.value = value }

/**
 * One of the few public accessors. Renaming it or changing its signature affects callers outside
 * this file.
 */
fun getWorkRecurrence(workRecurrence: MutableState<String>): String = workRecurrence.value

private fun setWorkRecurrence(workRecurrence: MutableState<String>, value: String) { workRecurrence.value = value }

fun getWorkDsl(workDsl: MutableState<String>): String = workDsl.value

/**
 * Public like the getter above. Writing here recomposes readers of the work DSL, including readers
 * in other files.
 */
fun setWorkDsl(workDsl: MutableState<String>, value: String) { workDsl.value = value }

private fun getWorkStartTime(workStartTime: MutableState<LocalTime>): LocalTime = workStartTime.value

private fun setWorkStartTime(workStartTime: MutableState<LocalTime>, value: LocalTime) { workStartTime.value = value }

private fun getWorkEndTime(workEndTime: MutableState<LocalTime>): LocalTime = workEndTime.value

private fun setWorkEndTime(workEndTime: MutableState<LocalTime>, value: LocalTime) { workEndTime.value = value }

private fun getWorkEndDayOffset(workEndDayOffset: MutableState<Int>): Int = workEndDayOffset.value

private fun setWorkEndDayOffset(workEndDayOffset: MutableState<Int>, value: Int) { workEndDayOffset.value = value }

private fun getPendingCreateWorkEvent(pendingCreateWorkEvent: MutableState<Boolean>): Boolean = pendingCreateWorkEvent.value

private fun setPendingCreateWorkEvent(pendingCreateWorkEvent: MutableState<Boolean>, value: Boolean) { pendingCreateWorkEvent.value = value }

private fun getWorkStepShown(workStepShown: MutableState<Boolean>): Boolean = workStepShown.value

private fun setWorkStepShown(workStepShown: MutableState<Boolean>, value: Boolean) { workStepShown.value = value }

/**
 * The home location is nullable, and callers of this getter have to handle null.
 */
private fun getHome(home: MutableState<Location?>): Location? = home.value

private fun setHome(home: MutableState<Location?>, value: Location?) { home.value = value }

private fun getRestorable(restorable: MutableState<RestorableBackup?>): RestorableBackup? = restorable.value

private fun setRestorable(restorable: MutableState<RestorableBackup?>, value: RestorableBackup?) { restorable.value = value }

private fun getRestoreChecked(restoreChecked: MutableState<Boolean>): Boolean = restoreChecked.value

private fun setRestoreChecked(restoreChecked: MutableState<Boolean>, value: Boolean) { restoreChecked.value = value }

private fun getShowingRestoreStep(showingRestoreStep: MutableState<Boolean>): Boolean = showingRestoreStep.value

private fun setShowingRestoreStep(showingRestoreStep: MutableState<Boolean>, value: Boolean) { showingRestoreStep.value = value }

/**
 * Returns the password exactly as stored in the state cell.
 */
fun getRestorePassword(restorePassword: MutableState<String>): String = restorePassword.value

private fun setRestorePassword(restorePassword: MutableState<String>, value: String) { restorePassword.value = value }

private fun getRestoreError(restoreError: MutableState<String?>): String? = restoreError.value

/**
 * Passing null clears the error. The getter returns whatever was last written, null included.
 */
fun setRestoreError(restoreError: MutableState<String?>, value: String?) { restoreError.value = value }

private fun getRestoring(restoring: MutableState<Boolean>): Boolean = restoring.value

/**
 * Public so the restore flag can be raised and lowered from outside this file.
 */
fun setRestoring(restoring: MutableState<Boolean>, value: Boolean) { restoring.value = value }

private fun getImportingBackupFile(importingBackupFile: MutableState<Boolean>): Boolean = importingBackupFile.value

private fun setImportingBackupFile(importingBackupFile: MutableState<Boolean>, value: Boolean) { importingBackupFile.value = value }

private fun getAlertSelection(alertSelection: MutableState<Set<String>>): Set<String> = alertSelection.value

/**
 * Alert selections are swapped as a whole new Set. Because it is a set, an id cannot appear twice.
 */
private fun setAlertSelection(alertSelection: MutableState<Set<String>>, value: Set<String>) { alertSelection.value = value }

private fun getCustomAlerts(customAlerts: MutableState<List<SetupAlertOption>>): List<SetupAlertOption> = customAlerts.value

private fun setCustomAlerts(customAlerts: MutableState<List<SetupAlertOption>>, value: List<SetupAlertOption>) { customAlerts.value = value }

private fun getOpenAlertPreview(openAlertPreview: MutableState<String?>): String? = openAlertPreview.value

private fun setOpenAlertPreview(openAlertPreview: MutableState<String?>, value: String?) { openAlertPreview.value = value }

private fun getNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>): AddAlertUiState? = newAlertSheet.value

private fun setNewAlertSheet(newAlertSheet: MutableState<AddAlertUiState?>, value: AddAlertUiState?) { newAlertSheet.value = value }

private fun getBackupMode(backupMode: MutableState<BackupMode>): BackupMode = backupMode.value

private fun setBackupMode(backupMode: MutableState<BackupMode>, value: BackupMode) { backupMode.value = value }

/**
 * Uses intValue rather than value, so reading and writing the counter stays on the primitive Int
 * and never boxes it.
 */
private fun getBackupRefusals(backupRefusals: MutableIntState): Int = backupRefusals.intValue

private fun setBackupRefusals(backupRefusals: MutableIntState, value: Int) { backupRefusals.intValue = value }
