/*
 * Checks that three confirm-style buttons ignore clicks while disabled and take them once enabled.
 * One snapshot-state flag feeds all three, and counters record each callback. The bar's Cancel is
 * clicked while confirm is off to show that dismissing stays live.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.ralrazo.CalenditeTheme
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.LightSandColors
import androidx.compose.ui.text.font.FontFamily
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class SheetPartsTest {
    @Test
    fun confirmButtonsTakeTapsOnlyWhileEnabled() = runComposeUiTest {
        // A snapshot state is used so that flipping the flag recomposes the buttons as enabled.
        var canConfirm by mutableStateOf(false)
        var confirmed = 0
        var dismissed = 0
        var continued = 0
        var saved = 0
        setContent {
            CalenditeTheme(darkTheme = false) {
                androidx.compose.foundation.layout.Column {
                    BottomActionBar(
                        confirmText = "Save Task",
                        onDismiss = { dismissed++ },
                        onConfirm = { confirmed++ },
                        canConfirm = canConfirm,
                    )
                    PrimaryButton("Continue", LightSandColors, FontFamily.Default, enabled = canConfirm) { continued++ }
                    SheetActionButton("Save", onClick = { saved++ }, enabled = canConfirm, primary = true)
                }
            }
        }
        onNodeWithText("Save Task").performClick()
        onNodeWithText("Continue").performClick()
        onNodeWithText("Save").performClick()
        onNodeWithText("Cancel").performClick()
        // The list order is confirmed, continued, saved, dismissed: only Cancel took its click.
        assertEquals(listOf(0, 0, 0, 1), listOf(confirmed, continued, saved, dismissed))

        canConfirm = true
        // waitForIdle lets the recomposition with the enabled buttons finish before the clicks.
        waitForIdle()
        onNodeWithText("Save Task").performClick()
        onNodeWithText("Continue").performClick()
        onNodeWithText("Save").performClick()
        assertEquals(listOf(1, 1, 1), listOf(confirmed, continued, saved))
    }
}
