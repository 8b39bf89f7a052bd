/*
 * Renders a controlled card for creating a category. Name and colour come in as parameters, and
 * each edit, cancel or add goes back out through a callback, so the caller owns the state and must
 * pass updated values in for the fields to change. When the name field or the picker's hex input
 * gains focus, the form reports it through onKeyboardFocusChanged and scrolls that element into
 * view with its own BringIntoViewRequester, launched on a coroutine scope tied to the composition.
 * The preview shows the form in the light sand palette.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarThemeMode
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.inputs.HsvColorPicker
import kotlinx.coroutines.launch
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Inline form card for creating a new category — name input, colour picker,
 * cancel + add buttons.
 */
@Composable
fun NewCategoryForm(
    newCategoryName: String,
    newCategoryColour: Colour,
    onNameChange: (String) -> Unit,
    onColorChange: (Colour) -> Unit,
    onCancel: () -> Unit,
    onAdd: () -> Unit,
    onKeyboardFocusChanged: (Boolean) -> Unit = {},
) {
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current
    // Passed to the inline `HsvColorPicker` below so it follows the active
    // app theme.
    val currentTheme = localCalendarThemeMode.current
    // bringIntoView is a suspend call, so focus handlers launch it here; the scope is cancelled
    // when the form leaves composition, dropping any pending scroll.
    val coroutineScope = rememberCoroutineScope()
    // Remembering keeps one requester across recompositions, so the instance attached by the
    // modifier is the same one the focus handler later asks to scroll.
    val tagNameBringIntoViewRequester = remember { BringIntoViewRequester() }
    // Attached to a wrapping Box rather than the hex input, so focusing the input scrolls the
    // whole picker into view.
    val colourPickerBringIntoViewRequester = remember { BringIntoViewRequester() }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .padding(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows newCategoryName and reports typing through onNameChange; if the caller does
            // not store the new string, the field keeps showing the old one.
            TextField(
                value = newCategoryName,
                onValueChange = onNameChange,
                placeholder = {
                    Text("Tag name", color = colors.faint, fontFamily = bodyFont)
                },
                singleLine = true,
                shape = RoundedCornerShape(6.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = colors.text,
                    unfocusedTextColor = colors.text,
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    cursorColor = colors.accent,
                    focusedIndicatorColor = colors.accent,
                    unfocusedIndicatorColor = colors.border,
                ),
                textStyle = TextStyle(
                    fontSize = 14.sp,
                    fontFamily = bodyFont,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .bringIntoViewRequester(tagNameBringIntoViewRequester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            onKeyboardFocusChanged(true)
                            // The caller hears about focus first, then the scroll is requested
                            // asynchronously, so it happens after this callback returns.
                            coroutineScope.launch {
                                tagNameBringIntoViewRequester.bringIntoView()
                            }
                        } else {
                            // onFocusChanged can also fire with an unfocused state before the
                            // field was ever focused, so callers may get false without a preceding
                            // true.
                            onKeyboardFocusChanged(false)
                        }
                    },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
            )
            // The Box exists only to carry the picker's requester.
            Box(
                modifier = Modifier.bringIntoViewRequester(colourPickerBringIntoViewRequester),
            ) {
                HsvColorPicker(
                    colour = newCategoryColour,
                    onColorChanged = onColorChange,
                    currentTheme = currentTheme,
                    onHexInputFocusChanged = { focused ->
                        onKeyboardFocusChanged(focused)
                        if (focused) {
                            // Both gaining and losing hex focus are passed straight to
                            // onKeyboardFocusChanged, but only gaining it scrolls.
                            coroutineScope.launch {
                                colourPickerBringIntoViewRequester.bringIntoView()
                            }
                        }
                    },
                )
            }
            // Both buttons take weight(1f), so they split the row's width equally after the 8dp
            // gap.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Only calls onCancel; clearing the name or colour is left to the caller.
                OutlinedButton(
                    onClick = onCancel,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.muted),
                    border = BorderStroke(1.dp, colors.border),
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                ) {
                    Text("Cancel", fontFamily = bodyFont, fontSize = 13.sp)
                }
                // onAdd takes no arguments, so the caller must use its own current name and
                // colour; the form does not check them, so an empty name reaches onAdd unless the
                // caller rejects it.
                Button(
                    onClick = onAdd,
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.accent,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp),
                ) {
                    // Uses the palette's onAccent entry so the label stays readable on the
                    // accent-coloured container.
                    Text(
                        "Add tag",
                        color = localCalendarColors.current.onAccent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = bodyFont,
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun NewCategoryForm_Preview() {
    // Only the colours local is overridden; the body font and theme mode come from whatever those
    // locals already provide.
    CompositionLocalProvider(
        localCalendarColors provides lightSandColors,
    ) {
        // The callbacks do nothing, so the preview is static: typing does not change the shown
        // name because no new value is passed back in.
        NewCategoryForm(
            newCategoryName = "Client work",
            newCategoryColour = Colour(lightSandColors.accent),
            onNameChange = {},
            onColorChange = {},
            onCancel = {},
            onAdd = {},
        )
    }
}
