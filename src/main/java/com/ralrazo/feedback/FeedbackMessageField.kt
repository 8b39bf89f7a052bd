/*
 * Shows a full-width multi-line text field for a feedback message, styled from the
 * composition-local calendar colours and body font. The caller owns the text: the field shows
 * value and passes each edit to onChange, so the text only changes if the caller stores the new
 * string and passes it back. The field starts four lines tall, grows up to ten lines and then
 * scrolls, and it capitalises the start of each sentence.
 */
package com.ralrazo.feedback

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily

/**
 * Sets the field's starting height: with the 24sp line height used below, four lines give 96sp of
 * text area.
 */
private const val MIN_LINES = 4

/** Grows to this and then scrolls. */
private const val MAX_LINES = 10

@Composable
fun FeedbackMessageField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
) {
    val colors = LocalCalendarColors.current
    // This font goes to both the typed text and the placeholder, so the two look alike.
    val inter = LocalBodyFontFamily.current
    TextField(
        value = value,
        onValueChange = onChange,
        placeholder = {
            Text(placeholder, color = colors.faint, fontSize = 16.sp, fontFamily = inter)
        },
        textStyle = TextStyle(fontSize = 16.sp, fontFamily = inter, lineHeight = 24.sp),
        minLines = MIN_LINES,
        maxLines = MAX_LINES,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            cursorColor = colors.accent,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.border,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
}
