/*
 * Shows the phone's progress and outcome while it hands a calendar key to a linked browser, driven
 * entirely by a BrowserUnlockState value of Working, Done or Failed with a reason. The public
 * entry point forwards to an internal content function, which the previews call directly inside
 * their own color provider. A heading and lead text come from two mapping functions, a middle area
 * shows a spinner, a check mark with a note, or an error mark, and a Done button appears once the
 * state is no longer Working. All colors are read from LocalCalendarColors.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Passes both arguments through unchanged, so it has exactly the same behavior as the content
 * function.
 */
@Composable
fun BrowserUnlockScreen(state: BrowserUnlockState, onDone: () -> Unit) {
    BrowserUnlockScreenContent(state = state, onDone = onDone)
}

@Composable
internal fun BrowserUnlockScreenContent(state: BrowserUnlockState, onDone: () -> Unit) {
    // Every tint and background below comes from this palette, which is why each preview wraps the
    // content in a CompositionLocalProvider.
    val colors = LocalCalendarColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SharingTitle(titleFor(state))
        Spacer(Modifier.height(12.dp))
        SharingLead(leadFor(state))

        // With weight(1f) this column takes all the height left after the heading, lead and any
        // button, so the outcome mark stays centered in that gap and the button sits at the
        // bottom.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Working and Done are matched as single objects, and Failed is matched with is
            // because it carries a reason; the reason changes only the texts, not the mark shown
            // here.
            when (state) {
                BrowserUnlockState.Working -> CircularProgressIndicator(
                    modifier = Modifier.size(44.dp),
                    color = colors.accent,
                )

                // Done stacks two items: the accent check mark, then a lock note saying only the
                // key was sent.
                BrowserUnlockState.Done -> {
                    SharingOutcomeMark(
                        icon = Icons.Filled.Check,
                        tint = colors.accent,
                        background = colors.accentBg,
                        border = colors.accent,
                    )
                    SharingNote(
                        icon = Icons.Filled.Lock,
                        text = "Only the key left your phone. The calendar was " +
                            "already on that computer, sealed.",
                    )
                }

                is BrowserUnlockState.Failed -> SharingOutcomeMark(
                    icon = Icons.Filled.ErrorOutline,
                    tint = colors.muted,
                    background = colors.surface,
                    border = colors.border,
                )
            }
        }

        // No way out while the unlock is still in progress.
        if (state !is BrowserUnlockState.Working) {
            // The screen only calls onDone; it keeps no state of its own and leaves closing or
            // navigation to the caller.
            SharingPrimaryButton("Done", onDone)
        }
    }
}

/**
 * Picks the heading, with a second level for Failed; for example, Failed(Mismatch) gives "The
 * Codes Did Not Match". Because this when yields a value, it must cover every reason.
 */
private fun titleFor(state: BrowserUnlockState): String = when (state) {
    BrowserUnlockState.Working -> "Unlocking Your Calendar"
    BrowserUnlockState.Done -> "Calendar Unlocked"
    is BrowserUnlockState.Failed -> when (state.reason) {
        BrowserUnlockFailure.NotLinked -> "That Browser Is Not Linked"
        BrowserUnlockFailure.NothingWaiting -> "That Screen Stopped Waiting"
        BrowserUnlockFailure.Mismatch -> "The Codes Did Not Match"
    }
}

/**
 * Mirrors titleFor case by case. For each failure the lead names the next step, such as reloading
 * the page for NothingWaiting.
 */
private fun leadFor(state: BrowserUnlockState): String = when (state) {
    BrowserUnlockState.Working -> "Handing the key to your browser."
    BrowserUnlockState.Done ->
        "Your calendar is open on that computer. It locks itself again after a " +
            "while, and closing the tab locks it too."
    is BrowserUnlockState.Failed -> when (state.reason) {
        BrowserUnlockFailure.NotLinked ->
            "It was unlinked from this phone. On the browser, tap Forget This " +
                "Browser, then link it again from Linked Devices."
        BrowserUnlockFailure.NothingWaiting ->
            "Reload the page on your computer and scan the new code it shows."
        BrowserUnlockFailure.Mismatch ->
            "What the browser sent is not what is on that screen, so nothing was unlocked."
    }
}

// region Previews

@Preview
@Composable
private fun BrowserUnlock_Working_Preview() {
    // The previews cover Working in light, Done in dark and a Mismatch failure in light, each with
    // an empty onDone.
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        BrowserUnlockScreenContent(BrowserUnlockState.Working) {}
    }
}

@Preview
@Composable
private fun BrowserUnlock_Done_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides darkSandColors) {
        BrowserUnlockScreenContent(BrowserUnlockState.Done) {}
    }
}

@Preview
@Composable
private fun BrowserUnlock_Mismatch_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        BrowserUnlockScreenContent(
            BrowserUnlockState.Failed(BrowserUnlockFailure.Mismatch),
            {},
        )
    }
}

// endregion
