package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * Confirmation modal with a centred title and body text, followed by the
 * [choices] as buttons.
 *
 * Buttons are laid out in [choices]'s declared order. Up to two choices are
 * shown side by side in a flat [ActionBar] separated by thin dividers; more
 * than two are stacked as full-width rows.
 *
 * [onDismiss] is passed to the underlying `Dialog` as its dismiss request.
 */
@Composable
fun AppConfirmDialog(
    title: String,
    text: AnnotatedString,
    choices: List<ConfirmChoice>,
    onDismiss: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // Placed outside the Dialog so the title, body and button labels stay out of any surrounding
    // text selection.
    DisableSelection {
        // The dialog stays visible while this is composed; neither onDismiss nor a choice's
        // onClick removes it here, so callers must hide it from their own state.
        Dialog(
            onDismissRequest = onDismiss,
        ) {
            // Clipping before the background and border keeps the full-width button rows inside
            // the 16 dp rounded corners.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
            ) {
                // Padding wraps only the title and body, so the buttons below run edge to edge.
                Column(modifier = Modifier.padding(20.dp)) {
                    Text(
                        title,
                        modifier = Modifier.fillMaxWidth(),
                        color = colors.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        fontFamily = body,
                    )
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        color = colors.text,
                        fontSize = 14.5.sp,
                        lineHeight = 22.sp,
                        textAlign = TextAlign.Center,
                        fontFamily = body,
                    )
                }
                // An empty list also takes this branch, so no buttons are added.
                if (choices.size <= 2) {
                    ActionBar {
                        // Dividers go only between buttons, never before the first.
                        choices.forEachIndexed { i, choice ->
                            if (i > 0) BarDivider()
                            BarButton(choice.label, choice.colour, 1f, onClick = choice.onClick)
                        }
                    }
                } else {
                    // More than two choices: stack them as full-width rows,
                    // each preceded by a thin divider.
                    choices.forEach { choice ->
                        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.divider))
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .background(colors.surface2)
                                .clickable(onClick = choice.onClick),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                choice.label,
                                color = choice.colour,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = body,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Convenience overload for plain text — wraps [text] into an
 * `AnnotatedString` and forwards to the primary overload above.
 */
@Composable
fun AppConfirmDialog(
    title: String,
    text: String,
    choices: List<ConfirmChoice>,
    onDismiss: () -> Unit,
) = AppConfirmDialog(title, AnnotatedString(text), choices, onDismiss)
