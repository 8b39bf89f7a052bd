package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.PlatformBackHandler
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.screens.AddAlarmScreen
import com.ralrazo.ui.screens.AddAlertUiState
import com.ralrazo.ui.screens.newDefaultAlertState
import com.ralrazo.ui.screens.toDefaultAlert
import com.ralrazo.ui.screens.saveDefaultAlerts
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/** Subtitle for the default alerts intro. */
internal const val INTRO_SUBTITLE =
    "New in this update. Every event gets these, including the ones you already have. What " +
        "is ticked is what you had before, and you can turn one off for any event later."

/** Intro screen that lets the user pick which default alerts apply to every event and add
 *  custom ones. Confirming saves the chosen defaults in the background, bumps the defaults
 *  revision and finishes the intro. */
@Composable
fun DefaultAlertsIntroScreen(state: CalendarState) {
    val scope = rememberCoroutineScope()
    // Read once when the screen first composes; changes to the stored defaults made elsewhere
    // while it is open are not picked up.
    val defaults = remember { state.repository.appEventDefaults }
    // The selection starts from the current defaults.
    var selected by remember { mutableStateOf(initialSetupSelection(defaults, suggest = false)) }
    // Alerts created on this screen. Each new one is also added to the selection, so it starts
    // ticked.
    var custom by remember { mutableStateOf(emptyList<SetupAlertOption>()) }
    // Id of the one open preview, or null; tapping the open one again closes it.
    var openPreview by remember { mutableStateOf<String?>(null) }
    var newAlertSheet by remember { mutableStateOf<AddAlertUiState?>(null) }

    // System Back finishes the intro without saving the selection.
    PlatformBackHandler(newAlertSheet == null, remember(state) { { state.finishDefaultAlertsIntro() } })

    // Confirming starts the save and finishes the intro at once, without waiting for the write.
    StepDefaultAlerts(
        colors = LocalCalendarColors.current,
        inter = LocalBodyFontFamily.current,
        headerFont = LocalHeaderFontFamily.current,
        selected = selected,
        custom = custom,
        openPreview = openPreview,
        onToggle = { id -> selected = if (id in selected) selected - id else selected + id },
        onTogglePreview = { id -> openPreview = if (openPreview == id) null else id },
        onCreate = { newAlertSheet = newDefaultAlertState(DefaultAlertScope.TimedEvents) },
        onContinue = {
            val chosen = defaults.withSetupChoice(selected, custom.map { it.default })
            // The revision is bumped only after the write returns, so anything keyed on it
            // reloads the saved defaults.
            scope.launch(NonCancellable) { saveDefaultAlerts(state, chosen) }
            state.finishDefaultAlertsIntro()
        },
        subtitle = INTRO_SUBTITLE,
    )

    // While this sheet is open, the Back handler above is disabled.
    newAlertSheet?.let { addAlert ->
        AddAlarmScreen(
            state = addAlert,
            onStateChange = { newAlertSheet = it },
            onSave = {
                val saved = it.toDefaultAlert()
                custom += SetupAlertOption(saved, saved.setupTitle())
                selected += saved.alert.id
                newAlertSheet = null
            },
            onBack = { newAlertSheet = null },
            isEditing = false,
        )
    }
}
