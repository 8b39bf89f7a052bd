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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.HelpLayer

/**
 * "Name this place" prompt. Supplying [initialName] + [onDelete] switches it to
 * edit-an-existing-place mode: prefilled, with a Delete button. Thin wrapper over [NameDialog]
 * with the default title-case capitalization.
 */
@Composable
fun SavePlaceDialog(
    title: String,
    place: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    initialName: String = "",
    onDelete: (() -> Unit)? = null,
    helpTopic: String? = null,
) = NameDialog(title, place, onDismiss, onConfirm, initialName, onDelete, helpTopic = helpTopic)

/**
 * A short-string name prompt — title, a one-line [subtitle], an underline name field, and the shared
 * [ActionBar]. Plain text in, the caller persists. Supplying [initialName] + [onDelete] switches it
 * to edit-existing mode: prefilled, with Delete. [capitalisation] sets the keyboard's capitalization.
 */
@Composable
fun NameDialog(
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    initialName: String = "",
    onDelete: (() -> Unit)? = null,
    capitalisation: KeyboardCapitalization = KeyboardCapitalization.Words,
    helpTopic: String? = null,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // The cursor starts after the prefilled text, so typing in edit mode appends to the existing
    // name. The state is remembered without keys, so a later change to initialName is ignored
    // while the dialog stays open.
    val name = remember { mutableStateOf(TextFieldValue(initialName, TextRange(initialName.length))) }
    val nameFocus = remember { FocusRequester() }
    // Empty (or all-whitespace) names can't be saved.
    val canSave = name.value.text.isNotBlank()

    // Focus the name field once when the dialog opens.
    LaunchedEffect(Unit) { nameFocus.requestFocus() }

    // Keeps the dialog's labels from being text-selectable.
    DisableSelection {
        Dialog(onDismissRequest = onDismiss) {
            // HelpLayer wraps the panel with a ? button for the caller's helpTopic.
            HelpLayer(screenTopic = helpTopic, cornerButton = true) {
                Column(
                    modifier = Modifier
                        .width(320.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.surface)
                        .border(1.dp, colors.border, RoundedCornerShape(16.dp)),
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Text(title, color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = body)
                        // One line only; a longer subtitle ends in an ellipsis.
                        Text(
                            subtitle, color = colors.muted, fontSize = 12.5.sp, fontFamily = body, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
                        )
                        // Stable handlers for the extracted field.
                        val onValueChange = remember { { value: TextFieldValue -> name.value = value } }
                        // Keyed on canSave so the keyboard's Done key sees current blankness; with
                        // a stale key, Done could confirm a blank name or ignore a valid one. The
                        // text is read from name at call time.
                        val onDone = remember(canSave, onConfirm) { { if (canSave) onConfirm(name.value.text) } }
                        NameField(
                            value = name.value, onValueChange = onValueChange, onDone = onDone,
                            focusRequester = nameFocus, capitalisation = capitalisation,
                        )
                    }
                    ActionBar {
                        // Delete and its divider appear only in edit mode, when onDelete is
                        // supplied.
                        if (onDelete != null) { BarButton("Delete", colors.danger, 1f, onClick = onDelete); BarDivider() }
                        BarButton("Cancel", colors.muted, 1f, onClick = onDismiss)
                        BarDivider()
                        // Reads name.value only when clicked, so this lambda need not be rebuilt
                        // on every keystroke. Blank names are kept out through enabled = canSave
                        // rather than here.
                        val save = remember(onConfirm) { { onConfirm(name.value.text) } }
                        BarButton("Save", colors.accent, 1f, enabled = canSave, onClick = save)
                    }
                }
            }
        }
    }
}

@Composable
private fun NameField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    onDone: () -> Unit,
    focusRequester: FocusRequester,
    capitalisation: KeyboardCapitalization,
) {
    val colors = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val field = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = body)
    val cursor = SolidColor(colors.accent)
    val keyboard = KeyboardOptions(capitalization = capitalisation, imeAction = ImeAction.Done)
    // Done goes through onDone, which does nothing while the name is blank.
    val keyActions = KeyboardActions(onDone = { onDone() })
    // Keyed on colors so a palette change redraws the underline in the new accent.
    val underline = remember(colors) {
        { scope: DrawScope ->
            with(scope) {
                val stroke = 2.dp.toPx()
                // Centres the stroke half its width above the bottom edge so the whole line stays
                // inside the clipped box. For example, at density 2 the 46dp box is 92px high and
                // the stroke 4px, so y = 90 and the line spans 88 to 92px.
                val y = size.height - stroke / 2f
                drawLine(colors.accent, Offset(0f, y), Offset(size.width, y), strokeWidth = stroke)
            }
        }
    }
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = field,
        cursorBrush = cursor,
        keyboardOptions = keyboard,
        keyboardActions = keyActions,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        // Filled field with an accent underline and a placeholder while empty.
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                    .background(colors.bg)
                    .drawBehind(underline)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only for truly empty text. A whitespace-only name hides it
                // while Save stays inactive.
                if (value.text.isEmpty()) Text("Name this place", color = colors.faint, fontSize = 15.sp, fontFamily = body)
                inner()
            }
        },
    )
}
