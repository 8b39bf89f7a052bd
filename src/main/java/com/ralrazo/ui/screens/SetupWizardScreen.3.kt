package com.ralrazo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.AutofillManager
import com.ralrazo.CalendarState
import com.ralrazo.background.BackgroundSyncSetting
import com.ralrazo.background.SyncedThing
import com.ralrazo.backup.BackupMode
import com.ralrazo.backup.platformBackupController
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.getDefaultColour
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalTime
import kotlin.uuid.Uuid

internal const val WORK_EVENT_NAME = "Work"

private fun readBackupPassword(backupPassword: MutableState<String>): String = backupPassword.value
private fun writeBackupPassword(backupPassword: MutableState<String>, value: String) { backupPassword.value = value }
private fun readBackupConfirm(backupConfirm: MutableState<String>): String = backupConfirm.value
private fun writeBackupConfirm(backupConfirm: MutableState<String>, value: String) { backupConfirm.value = value }
private fun readBackupError(backupError: MutableState<String>): String = backupError.value
private fun writeBackupError(backupError: MutableState<String>, value: String) { backupError.value = value }

private fun readSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>): BackgroundSyncSetting = syncSetting.value
private fun writeSyncSetting(syncSetting: MutableState<BackgroundSyncSetting>, value: BackgroundSyncSetting) { syncSetting.value = value }

internal fun readSyncedThings(syncedThings: MutableState<List<SyncedThing>>): List<SyncedThing> = syncedThings.value
internal fun writeSyncedThings(syncedThings: MutableState<List<SyncedThing>>, value: List<SyncedThing>) { syncedThings.value = value }

/**
 * Order matters: the region is set first, and tags are added before the Work tag is looked up in
 * state.tags. Setup is marked complete before backup enrolment runs.
 */
private fun finishSetup(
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
    state.changeRegion(readSelectedRegion(selectedRegion))
    // Default tags are added only when explicitly selected, but custom tags are added unless
    // explicitly deselected, so a custom tag missing from the map counts as selected.
    DEFAULT_TAGS.filter { readTagSelections(tagSelections)[it.name] == true }
        .forEach { tag ->
            val colour = Colour.fromHex(tag.hex) ?: return@forEach
            state.addTag(tag.name, colour, currentTheme)
        }
    readCustomTags(customTags).forEach { tag ->
        if (readTagSelections(tagSelections)[tag.name] != false) {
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
            val dsl = generatedDsl.ifBlank { readWorkDsl(workDsl) }
            val startMinutes = readWorkStartTime(workStartTime).hour * 60 + readWorkStartTime(workStartTime).minute
            // Each end-day offset adds 1440 minutes. For example, 22:00 to 06:00 with offset 1
            // gives 1800 - 1320 = 480, so "8h0m".
            val endMinutes = readWorkEndTime(workEndTime).hour * 60 + readWorkEndTime(workEndTime).minute + readWorkEndDayOffset(workEndDayOffset) * 24 * 60
            val durationMinutes = endMinutes - startMinutes
            // Falls back to an eight-hour shift when the end is not after the start.
            val durationStr = if (durationMinutes > 0) "${durationMinutes / 60}h${durationMinutes % 60}m" else "8h0m"

            state.addEvent(
                id = Uuid.random().toString(),
                name = WORK_EVENT_NAME,
                startTime = readWorkStartTime(workStartTime),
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
        val password = if (readBackupMode(backupMode) == BackupMode.Encrypted) readBackupPassword(backupPassword).toCharArray() else null
        // Autofill is committed only when applyMode returns without throwing in Encrypted mode.
        platformBackupController().applyMode(readBackupMode(backupMode), password)
    }.onSuccess { if (readBackupMode(backupMode) == BackupMode.Encrypted) autofillManager?.commit() }

    // The session is cleared and onComplete runs only after every write above has finished.
    SetupWizardSession.clear()
    onComplete()
}
