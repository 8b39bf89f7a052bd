package com.ralrazo.ui.sheets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalCalendarColors
import com.ralrazo.brand.BrandColors
import com.ralrazo.help.HelpLayer
import com.ralrazo.ui.components.AppConfirmDialog
import com.ralrazo.ui.components.ConfirmChoice

import kotlinx.coroutines.launch

/**
 * The one bottom sheet used across the app, shown as a [ModalBottomSheet].
 *
 * When a sub-panel host is provided through [LocalSubPanelHost], the sheet
 * does not open a modal sheet of its own: it registers itself as an entry on
 * that host for as long as it stays in composition.
 *
 * @param title            The heading given to the sub-panel entry.
 * @param helpTopic        The help guide handed to [HelpLayer].
 * @param helpButton       Whether [HelpLayer] shows its help button.
 * @param hasUnsavedChanges When true, dismissing the sheet asks
 *                         "Discard Changes?" first. Read through
 *                         [rememberUpdatedState] so a sheet that turns dirty
 *                         after opening is still caught.
 */
@Composable
fun AppBottomSheet(
    onDismiss: () -> Unit,
    title: String? = null,
    helpTopic: String? = null,
    helpButton: Boolean = true,
    hasUnsavedChanges: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val dirty by rememberUpdatedState(hasUnsavedChanges)
    var askingToDiscard by remember { mutableStateOf(false) }

    val subHost = LocalSubPanelHost.current
    if (subHost != null) {
        // Hosted: push this sheet onto the host as a panel entry and remove it
        // again when it leaves composition.
        val entry = remember { SubPanelEntry() }
        // Reassigned on every recomposition so the entry always calls the latest onDismiss. The
        // entry itself is remembered, so push and remove act on the same object.
        entry.onBack = {
            if (dirty) {
                askingToDiscard = true
            } else {
                onDismiss()
            }
        }
        entry.title = title
        entry.content = content
        // Keyed on the host, so if the host changes the entry is removed from the old one and
        // pushed onto the new one.
        DisposableEffect(subHost) {
            subHost.push(entry)
            onDispose { subHost.remove(entry) }
        }
        if (askingToDiscard) {
            // When hosted, Discard calls onDismiss straight away. The entry leaves the host only
            // once the caller drops this sheet from composition.
            DiscardChangesDialog(onKeep = { askingToDiscard = false }, onDiscard = onDismiss)
        }
        // A hosted sheet never builds a ModalBottomSheet.
        return
    }

    val scope = rememberCoroutineScope()
    // Set once the user agreed to discard, so the closing sheet is no longer
    // stopped by the unsaved-changes check.
    var discarding by remember { mutableStateOf(false) }
    // Returning false vetoes the move to Hidden, so a drag-down on a dirty sheet snaps back and
    // the discard dialog opens instead. With partial expansion skipped, Hidden is the only closing
    // target.
    val state =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { target ->
                val closing = target == SheetValue.Hidden
                if (closing && dirty && !discarding) {
                    askingToDiscard = true
                    false
                } else {
                    true
                }
            },
        )

    if (askingToDiscard) {
        // `discarding` is set before hide() starts so the veto above lets the sheet close.
        // invokeOnCompletion calls onDismiss even if the hide animation is cancelled.
        DiscardChangesDialog(
            onKeep = { askingToDiscard = false },
            onDiscard = {
                askingToDiscard = false
                discarding = true
                // Animate the sheet down before dismissing it.
                scope.launch { state.hide() }.invokeOnCompletion { onDismiss() }
            },
        )
    }

    // Keep the sheet's surfaces from being drag-selectable.
    DisableSelection {
        ModalBottomSheet(
            onDismissRequest = {
                if (dirty && !discarding) {
                    askingToDiscard = true
                } else {
                    onDismiss()
                }
            },
            sheetState = state,
            shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            containerColor = LocalCalendarColors.current.bg,
            scrimColor = SheetScrimColor,
            dragHandle = null,
        ) {
            HelpLayer(screenTopic = helpTopic, cornerButton = helpButton) {
                Column(content = content)
            }
        }
    }
}

/**
 * What a sheet shows instead of being dismissed when it has unsaved changes.
 */
@Composable
private fun DiscardChangesDialog(
    onKeep: () -> Unit,
    onDiscard: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    // Dismissing the dialog counts as Keep Editing.
    AppConfirmDialog(
        title = "Discard Changes?",
        text = "What you have typed here has not been saved.",
        choices =
            listOf(
                ConfirmChoice(
                    label = "Keep Editing",
                    onClick = onKeep,
                    colour = colors.muted,
                ),
                ConfirmChoice(
                    label = "Discard",
                    onClick = onDiscard,
                    colour = colors.danger,
                ),
            ),
        onDismiss = onKeep,
    )
}

/**
 * Always uses the light palette's ink, at 88% opacity.
 */
val SheetScrimColor: Color = BrandColors.Light.ink.copy(alpha = 0.88f)
