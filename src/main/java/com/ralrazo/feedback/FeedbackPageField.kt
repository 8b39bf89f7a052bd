/*
 * Draws a page-name text field with a list of suggestions that opens beneath it inside one
 * bordered frame. FeedbackPageField holds the only local state, the expanded flag, and passes the
 * caller's value and callbacks down. PageInput reports focus changes and the keyboard Done action
 * back up. A tap on a SuggestionRow goes through chooseSuggestion, which sends the page to
 * onChange, clears focus and collapses the list. The text itself is never stored here, and every
 * edit goes out through onChange.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * The bordered "page" field as a single box: the text field on top and the
 * suggestion list glued beneath it, so they read as one expanding element. Focusing the
 * field opens the list below; while open with text, the chevron turns into a clear button.
 */
@Composable
fun FeedbackPageField(
    value: String,
    onChange: (String) -> Unit,
    startOpen: Boolean = false,
) {
    val colors = LocalCalendarColors.current
    val focusManager = LocalFocusManager.current
    // startOpen only seeds the remembered flag, so a later change to startOpen does not reset
    // whether the list is open.
    var expanded by remember { mutableStateOf(startOpen) }
    val shape = RoundedCornerShape(10.dp)

    // Tapping a suggestion commits that page, drops the keyboard and collapses the list.
    val chooseSuggestion = remember(onChange, focusManager) {
        { page: String ->
            onChange(page)
            focusManager.clearFocus()
            // This is set after clearFocus so the list closes even when startOpen is true, because
            // in that case the focus-loss handler keeps expanded unchanged.
            expanded = false
        }
    }

    // Focus opens the list; when the field started open, losing focus leaves it as it was.
    val onFocusChanged = remember(startOpen) {
        { isFocused: Boolean -> expanded = isFocused || (startOpen && expanded) }
    }

    // Done on the keyboard commits the trimmed text.
    val onDone = remember(chooseSuggestion, value) {
        { chooseSuggestion(value.trim()) }
    }

    // One outer frame: the shared surface + rounded border that joins the field (top) to its
    // list (below).
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface)
            .border(
                width = if (expanded) 1.5.dp else 1.dp,
                color = if (expanded) colors.accent else colors.border,
                shape = shape,
            ),
    ) {
        // The frame's border reacts to the same expanded flag the input uses, so the accent
        // border, the clear icon and the list all appear together.
        PageInput(
            value = value,
            onChange = onChange,
            open = expanded,
            onFocus = onFocusChanged,
            onDone = onDone,
        )

        // PageSuggestions.of(value) runs again each time this block recomposes. When it returns
        // nothing, the field stays highlighted but no rows appear under it.
        if (expanded) {
            PageSuggestions.of(value).forEach { suggestion ->
                HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
                // The lambda is keyed on both the chooser and the suggestion, so it is rebuilt
                // only when one of them changes.
                val onClick = remember(chooseSuggestion, suggestion) { { chooseSuggestion(suggestion.page) } }
                SuggestionRow(
                    suggestion = suggestion,
                    onClick = onClick,
                )
            }
        }
    }
}

/**
 * PageInput is the 52dp-tall input row. It has no state of its own; it renders value, forwards
 * edits and focus, and shows either a chevron or a clear button.
 */
@Composable
private fun PageInput(
    value: String,
    onChange: (String) -> Unit,
    open: Boolean,
    onFocus: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // singleLine together with ImeAction.Done means Enter never adds a newline. The keyboard's
        // Done runs onDone, which commits the trimmed text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = bodyFont),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { onFocus(it.isFocused) },
            decorationBox = { inner ->
                Box {
                    // The placeholder sits in the same Box before inner(), so the cursor draws
                    // over it, and it disappears after the first typed character.
                    if (value.isEmpty()) {
                        Text("Type or choose a page", color = colors.faint, fontSize = 15.sp, fontFamily = bodyFont)
                    }
                    inner()
                }
            },
        )
        // For example, open with "Home" gives a clickable Close icon labelled "Clear" that calls
        // onChange(""). Closed, or open but empty, gives a chevron with no click action and no
        // content description.
        val clearing = open && value.isNotEmpty()
        val icon = if (clearing) Icons.Filled.Close else Icons.Filled.KeyboardArrowDown
        Icon(
            imageVector = icon,
            contentDescription = if (clearing) "Clear" else null,
            tint = colors.muted,
            modifier = Modifier
                .size(20.dp)
                .then(if (clearing) Modifier.clickable(onClick = { onChange("") }) else Modifier),
        )
    }
}

/**
 * SuggestionRow draws one full-width suggestion line and sends the tap to the callback it is
 * given.
 */
@Composable
private fun SuggestionRow(suggestion: PageSuggestion, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val label = suggestion.text(colors.accent, colors.muted)
    val body = LocalBodyFontFamily.current
    // clickable comes before padding in the modifier chain, so the whole padded row, not just the
    // text, responds to taps.
    Text(
        text = label,
        color = colors.text,
        fontSize = 15.sp,
        fontFamily = body,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    )
}
