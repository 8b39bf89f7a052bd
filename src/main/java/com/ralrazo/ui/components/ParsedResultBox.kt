package com.ralrazo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.OutlinedButton

/**
 * Card showing a parsed rule.
 *
 * Sections:
 *
 * 1. [dslRule] - the machine-readable form of the rule, shown in the mono
 *    family. The user can edit it in a single-line [TextField] that opens
 *    on double tap; changes are reported through [onDslRuleChange].
 *
 * 2. [structuredNl] - the same rule in plain language, split on line
 *    breaks into a bullet list. Blank lines are filtered out.
 *
 * Below them a full-width accent-outline button calls [onPreviewCalendar].
 *
 * This component is presentation-only: it does not parse or otherwise
 * interpret the DSL.
 */
@Composable
fun ParsedResultBox(
    dslRule: String,
    structuredNl: String,
    onDslRuleChange: (String) -> Unit,
    onPreviewCalendar: () -> Unit = {},
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(8.dp))
            .border(4.dp, colors.divider, RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // ---- DSL Rule section ------------------------------------------------
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "PARSED RULE",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.5.sp,
                )
                DslRuleEditor(
                    dslRule = dslRule,
                    onDslRuleChange = onDslRuleChange,
                )
            }

            // ---- Plain Language list --------------------------------------------
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "IN PLAIN LANGUAGE",
                    color = colors.muted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = bodyFont,
                    letterSpacing = 0.5.sp,
                )
                PlainLanguageList(structuredNl = structuredNl)
            }

            // ---- Preview button -------------------------------------------------
            PreviewButton(
                bodyFont = bodyFont,
                onClick = onPreviewCalendar,
            )

        }
    }
}

/**
 * Only the colours are provided here. LocalBodyFontFamily falls back to its default.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun ParsedResultBox_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        ParsedResultBox(
            dslRule = "MON:EveryWeek;TUE:ALTERABLE(3,4,5);OTHER:EFFECTIVE(15,21,22)",
            structuredNl = "Monday every week\n" +
                "Tuesday alterable on days 3, 4, 5\n" +
                "Other days effective on days 15, 21, 22",
            onDslRuleChange = {},
            onPreviewCalendar = {},
        )
    }
}

/**
 * Single-line DSL field. Mono family preserves the machine-readable feel
 * of the rule string. The field commits on Done.
 *
 * Edit UX (without a separate edit/save button):
 * - Double-tapping the read-only Text swaps it to an editable field, sets
 *   [editableRule] to the current [dslRule], and the field then takes
 *   focus via [FocusRequester.requestFocus].
 * - In edit mode, a tap on the outer Box outside the field's bounds
 *   commits the edit. Implemented with [detectTapGestures] on the outer
 *   Box plus a bounds check against [inputBounds].
 * - The editor also commits on Done and when it loses focus after having
 *   been focused.
 * - Committing a blank value restores [dslRule]; a changed value is passed
 *   to [onDslRuleChange].
 */
@Composable
private fun DslRuleEditor(
    dslRule: String,
    onDslRuleChange: (String) -> Unit,
) {
    val colors = LocalCalendarColors.current
    // remember only uses dslRule on the first composition, and the effect below keeps the buffer
    // current after that.
    val editableRule = remember { mutableStateOf(dslRule) }
    val isEditing = remember { mutableStateOf(false) }
    // onFocusChanged reports an unfocused state as soon as the field is attached, which is before
    // requestFocus runs. This flag makes sure that only a loss of focus after real focus commits
    // the edit, so the editor does not close again as soon as it opens.
    val hasBeenFocused = remember { mutableStateOf(false) }
    // This is null until the TextField has been laid out. Taps that arrive before then are ignored
    // and do not commit.
    val inputBounds = remember { mutableStateOf<Rect?>(null) }
    val ruleFocusRequester = remember { FocusRequester() }

    // Mirror external dslRule changes into the local edit buffer so the
    // field doesn't lose updates made by the parser. Skipped while the
    // user is mid-edit to avoid clobbering typed input.
    LaunchedEffect(dslRule, isEditing.value) {
        if (!isEditing.value) {
            editableRule.value = dslRule
        }
    }

    // Done, focus loss and an outside tap can all fire for a single edit. Because of the isEditing
    // guard, only the first commit takes effect and the rest do nothing. A value that is the same
    // as dslRule after trimming never reaches onDslRuleChange. For example, "  MON:EveryWeek "
    // against "MON:EveryWeek" commits nothing.
    fun commitEdit() {
        if (!isEditing.value) return
        val trimmed = editableRule.value.trim()
        if (trimmed.isEmpty()) {
            // A blank or whitespace-only value is thrown away, and the callback is not called.
            editableRule.value = dslRule
            isEditing.value = false
            hasBeenFocused.value = false
            return
        }
        if (trimmed != dslRule) onDslRuleChange(trimmed)
        // The trimmed value stays in the buffer until the effect above copies dslRule back in.
        editableRule.value = trimmed
        isEditing.value = false
        hasBeenFocused.value = false
    }

    // Request focus whenever the editor opens, so the keyboard appears
    // without another tap.
    LaunchedEffect(isEditing.value) {
        if (isEditing.value) {
            // This runs after composition, so by now the TextField that holds ruleFocusRequester
            // is in the tree to receive the request.
            ruleFocusRequester.requestFocus()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(6.dp))
            .border(0.5.dp, colors.border, RoundedCornerShape(6.dp))
            // Outer tap-catcher: while the editor is open, a tap outside
            // the field's known bounds commits the edit.
            .pointerInput(isEditing.value, inputBounds.value) {
                detectTapGestures { tapOffset ->
                    if (!isEditing.value) return@detectTapGestures
                    val rect = inputBounds.value ?: return@detectTapGestures
                    if (!rect.translate(10.dp.toPx(), 10.dp.toPx()).contains(tapOffset)) {
                        // A tap inside the field's bounds is left for the field itself and keeps
                        // the editor open.
                        commitEdit()
                    }
                }
            }
            .padding(10.dp),
    ) {
        if (isEditing.value) {
            TextField(
                value = editableRule.value,
                onValueChange = { editableRule.value = it },
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(ruleFocusRequester)
                    // Capture the field's bounds in parent coordinates
                    // so the outer pointerInput can decide whether a
                    // tap was "outside".
                    .onGloballyPositioned { coords ->
                        inputBounds.value = coords.boundsInParent()
                    }
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            hasBeenFocused.value = true
                        } else if (hasBeenFocused.value) {
                            // This only runs once the field has held focus, for example when focus
                            // moves to another control.
                            commitEdit()
                        }
                    },
                textStyle = TextStyle(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { commitEdit() },
                ),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    focusedTextColor = colors.text,
                    unfocusedTextColor = colors.text,
                    cursorColor = colors.accent,
                    focusedIndicatorColor = colors.accent,
                    unfocusedIndicatorColor = colors.border,
                ),
            )
        } else {
            // Read-only text. Double-tapping it resets the edit state and
            // swaps in the editable field.
            Text(
                text = dslRule,
                fontFamily = FontFamily.Monospace,
                fontSize = 13.sp,
                color = colors.text,
                modifier = Modifier.pointerInput(dslRule) {
                    // Keyed on dslRule, so a double tap always copies the latest rule into the
                    // buffer.
                    detectTapGestures(
                        onDoubleTap = {
                            editableRule.value = dslRule
                            hasBeenFocused.value = false
                            inputBounds.value = null
                            isEditing.value = true
                        },
                    )
                },
            )
        }
    }
}

/**
 * Plain-language summary rendered as one bullet per line.
 * Blank lines are skipped so the caller does not need to trim. The
 * bullet is rendered in the accent colour.
 */
@Composable
private fun PlainLanguageList(
    structuredNl: String,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // lines() splits on \n, \r\n and \r. For example, "A\n\n  \nB" gives two bullets, and an
        // empty string gives none.
        val lines = structuredNl.lines().filter { it.isNotBlank() }
        lines.forEach { line ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "\u2022",
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontFamily = bodyFont,
                )
                // weight(1f) lets long lines wrap in the space left after the bullet instead of
                // pushing the row wider.
                Text(
                    text = line,
                    color = colors.text,
                    fontSize = 14.sp,
                    lineHeight = 1.6.em,
                    fontFamily = bodyFont,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Full-width accent-outline "Preview dates on calendar" button.
 *
 * Outlined look reads as a secondary action while the accent colour
 * still draws attention to it.
 */
@Composable
private fun PreviewButton(
    bodyFont: FontFamily,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = colors.accent,
        ),
        border = BorderStroke(1.dp, colors.accent),
    ) {
        Text(
            text = "Preview dates on calendar",
            fontFamily = bodyFont,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
