package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.help.HelpLayer
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.help.helpTopic

/**
 * Used both around the alert dialog body and as the gap between the text and the buttons.
 */
private val DialogPadding = 24.dp

private val DatePickerWidth = 360.dp

private val DatePickerMaxHeight = 568.dp

/**
 * Height kept free above the alert text for the help button, used only while help mode is active.
 */
private val HelpButtonRoom = 18.dp

/**
 * A material3 `AlertDialog`, laid out on top of `BasicAlertDialog` so it keeps the
 * dialog's dismissal handling while hosting its own [HelpLayer]. The dialog body
 * reports [screenTopic] (merged with [screenConditions]) through [helpTopic], so
 * [screenTopic] should be the surrounding screen's HelpTopic name.
 */
@Composable
fun HelpAlertDialog(
    onDismissRequest: () -> Unit,
    screenTopic: String,
    buttons: @Composable () -> Unit,
    screenConditions: Set<String> = emptySet(),
    text: @Composable () -> Unit,
) {
    // Default dialog properties are kept here, so the platform default width applies, unlike in
    // HelpDatePickerDialog.
    BasicAlertDialog(onDismissRequest = onDismissRequest) {
        Surface(
            shape = AlertDialogDefaults.shape,
            color = AlertDialogDefaults.containerColor,
            tonalElevation = AlertDialogDefaults.TonalElevation,
        ) {
            // Help-exempt layer that still carries the surrounding screen's topic.
            HelpLayer(screenTopic = screenTopic, cornerButton = true) {
                Column(
                    modifier = Modifier
                        .helpTopic(screenTopic, screenConditions)
                        .padding(DialogPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Comes first so the optional 18 dp gap sits above the text, not between the
                    // text and the buttons.
                    HelpButtonClearance()
                    DialogSlot(
                        color = AlertDialogDefaults.textContentColor,
                        style = MaterialTheme.typography.bodyMedium,
                        content = {
                            // The text takes the remaining height without forcing
                            // it, keeping the buttons below it inside the dialog.
                            Box(
                                modifier = Modifier
                                    .weight(1f, fill = false)
                                    .padding(bottom = DialogPadding)
                                    .align(Alignment.Start),
                            ) { text() }
                        },
                    )
                    // The Box carries the end alignment because DialogSlot takes no modifier; the
                    // buttons end-align inside the 24 dp padding.
                    Box(modifier = Modifier.align(Alignment.End)) {
                        DialogSlot(
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                            content = buttons,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A material3 `DatePickerDialog`, laid out on top of `BasicAlertDialog` with a
 * fixed 360 dp width and a 568 dp max height, hosting its own [HelpLayer] the
 * same way [HelpAlertDialog] does. [screenTopic] is the surrounding screen's
 * HelpTopic name.
 */
@Composable
fun HelpDatePickerDialog(
    onDismissRequest: () -> Unit,
    screenTopic: String,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    BasicAlertDialog(
        onDismissRequest = onDismissRequest,
        // The platform default width is turned off so the Surface below sets it.
        modifier = Modifier.wrapContentHeight(),
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // requiredWidth keeps 360 dp even when the window offers less, because the platform
        // default width is off; the height follows the content up to 568 dp.
        Surface(
            modifier = Modifier
                .requiredWidth(DatePickerWidth)
                .heightIn(max = DatePickerMaxHeight),
            shape = DatePickerDefaults.shape,
            color = DatePickerDefaults.colors().containerColor,
            tonalElevation = DatePickerDefaults.TonalElevation,
        ) {
            // Same help-exempt layer as HelpAlertDialog.
            HelpLayer(screenTopic = screenTopic, cornerButton = true) {
                // No padding here, unlike HelpAlertDialog; only the button row below is padded.
                Column(
                    modifier = Modifier.helpTopic(screenTopic),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The picker takes the remaining height so the button row
                    // below stays inside the height-capped dialog.
                    Box(modifier = Modifier.weight(1f, fill = false)) {
                        content()
                    }
                    // Button row, end-aligned with 6 dp end and 8 dp bottom padding.
                    Box(
                        modifier = Modifier
                            .align(Alignment.End)
                            .padding(end = 6.dp, bottom = 8.dp),
                    ) {
                        DialogSlot(
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelLarge,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Dismiss comes before confirm so confirm ends up at the end edge
                                // of the end-aligned row; swapping these two calls swaps the
                                // buttons on screen.
                                dismissButton()
                                confirmButton()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds nothing when LocalHelpMode is null, so outside help mode only the 24 dp padding sits above
 * the text.
 */
@Composable
private fun HelpButtonClearance() {
    // Leaves room above the dialog text for the help button while help mode is active.
    if (LocalHelpMode.current != null) Spacer(Modifier.height(HelpButtonRoom))
}

/**
 * Gives a slot its content color and text style; ProvideTextStyle merges the style into the
 * current text style rather than replacing it.
 */
@Composable
private fun DialogSlot(
    color: Color,
    style: TextStyle,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalContentColor provides color) {
        ProvideTextStyle(style, content = content)
    }
}
