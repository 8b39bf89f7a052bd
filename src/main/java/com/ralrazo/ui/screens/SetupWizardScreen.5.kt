package com.ralrazo.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import com.ralrazo.backup.RestorableBackup
import com.ralrazo.ui.screens.setup_wizard.StepRestoreBackup
import com.ralrazo.ui.screens.setup_wizard.components.ContentEdgeShadow
import com.ralrazo.ui.screens.setup_wizard.components.FooterAction
import com.ralrazo.ui.screens.setup_wizard.components.SetupFooter
import com.ralrazo.ui.screens.setup_wizard.components.SetupHeader
import com.ralrazo.ui.screens.setup_wizard.components.SetupHelpTopic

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
