package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import java.util.Locale

@Composable
private fun EditableHexField(
    hexText: String,
    onHexTextChanged: (String) -> Unit,
    onCommit: () -> Unit,
    onFocusChanged: (Boolean) -> Unit,
    bodyFont: FontFamily,
    colors: CalendarColors,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    // Attaching onFocusChanged reports an unfocused state before requestFocus runs. This flag
    // stops that first report from committing and closing the field right away.
    var hasBeenFocused by remember { mutableStateOf(false) }

    // Focus the field as soon as it enters the composition
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Every edit, typed or pasted, passes through sanitizeHexInput, so hexText only ever holds up
    // to 6 uppercase hex digits.
    TextField(
        value = hexText,
        onValueChange = { raw ->
            onHexTextChanged(sanitizeHexInput(raw))
        },
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focusState ->
                if (focusState.isFocused) {
                    hasBeenFocused = true
                } else if (hasBeenFocused) {
                    // Losing focus after having held it commits the text in the same way as the
                    // Done key.
                    onCommit()
                    onFocusChanged(false)
                }
            },
        singleLine = true,
        textStyle = TextStyle(
            fontFamily = bodyFont,
            fontSize = 13.sp,
        ),
        prefix = {
            Text(
                text = "#",
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                onCommit()
                onFocusChanged(false)
            },
        ),
        shape = RoundedCornerShape(6.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            cursorColor = colors.accent,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.border,
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
        ),
    )
}

/**
 * Uppercasing comes before filtering so lowercase a–f survive. Locale.ROOT keeps the case mapping
 * the same on every device locale. For example, "#ab-12cdEF9" becomes "AB12CD": uppercase, drop
 * '#' and '-', then keep the first 6 characters. Empty or all-invalid input gives "".
 */
private fun sanitizeHexInput(input: String): String {
    return input
        .uppercase(Locale.ROOT)
        .filter { it in '0'..'9' || it in 'A'..'F' }
        .take(6)
}

@Composable
private fun HexPreviewText(
    hexText: String,
    bodyFont: FontFamily,
    mutedTextColor: Color,
    onStartEditing: () -> Unit,
) {
    Text(
        text = hexText,
        modifier = Modifier.pointerInput(Unit) {
            // Editing starts only on a double tap; a single tap does nothing here.
            detectTapGestures(onDoubleTap = {
                onStartEditing()
            })
        },
        color = mutedTextColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = bodyFont,
    )
}
