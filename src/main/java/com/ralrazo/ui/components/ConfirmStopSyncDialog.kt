/*
 * Shows a modal confirmation asking what to do with the events already imported from a named
 * source once syncing from it stops. The dialog holds no state and makes no decision: each button
 * only calls one of the three callbacks the caller supplies. Cancel and any outside dismiss
 * request both go to onDismiss. Colours and font come from composition locals, so the dialog
 * follows whatever theme the enclosing tree provides.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

/**
 * The dialog stays on screen for as long as this function is composed, so the caller must stop
 * composing it to close it.
 */
@Composable
fun ConfirmStopSyncDialog(
    sourceName: String,
    onKeepEvents: () -> Unit,
    onRemoveEvents: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFontFamily = LocalBodyFontFamily.current
    // DisableSelection keeps the dialog's texts out of any enclosing SelectionContainer, so they
    // can't be selected or copied.
    DisableSelection {
        // onDismissRequest fires on a back press or a tap outside the window, and goes to the same
        // callback as Cancel.
        Dialog(onDismissRequest = onDismiss) {
            // Clipping before the background and drawing the border with the same 16.dp shape
            // gives the fill and the outline matching corners. The final 20.dp padding insets the
            // content inside them.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp))
                    .padding(20.dp),
            ) {
                Text(
                    "Stop Syncing?",
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = bodyFontFamily,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Calendite will stop reading $sourceName. The events it already brought across are still here.",
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    color = colors.text,
                    fontSize = 14.5.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = bodyFontFamily,
                )
                // The 12.dp top padding separates this note from the message above. The padding
                // after the surface2 background spaces the text from the edges of its tinted box.
                Text(
                    "Kept events stay exactly as they are, but nothing will update them again.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(colors.surface2)
                        .padding(horizontal = 11.dp, vertical = 9.dp),
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = bodyFontFamily,
                )
                // spacedBy(8.dp) puts 8.dp between the three stacked buttons, which all fill the
                // width.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    DialogButton(
                        "Keep Them in Calendite", colors.accent, colors.surface, onKeepEvents, Modifier.fillMaxWidth(),
                    )
                    DialogButton(
                        "Remove Them", Color.Transparent, deleteAmber, onRemoveEvents, Modifier.fillMaxWidth(),
                        borderColour = deleteAmber,
                    )
                    DialogButton("Cancel", Color.Transparent, colors.muted, onDismiss, Modifier.fillMaxWidth())
                }
            }
        }
    }
}
