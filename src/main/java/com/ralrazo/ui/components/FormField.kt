/*
 * Renders a themed, labeled text input for forms, plus a preview of it. FormField reads the
 * calendar palette and body font from composition locals, draws an optional caption, then a
 * Material 3 TextField styled by its parameters. The caller owns the text: the field shows value
 * as given and reports each edit only through onValueChange, so it changes only when the caller
 * passes back a new value.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Labeled text field. The label sits above the input in a vertical column.
 *
 * With [multiline] the field wraps up to four lines; otherwise it stays
 * on a single line. [autofillContentType], when given, is exposed to
 * autofill through the field's semantics.
 */
@Composable
fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    multiline: Boolean = false,
    minHeight: Dp = 44.dp,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Unspecified,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    autofillContentType: ContentType? = null,
    onSubmit: (() -> Unit)? = null,
    isError: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Both values come from composition locals, so the field uses whichever palette and font an
    // enclosing provider supplies.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current

    // The column always spans the full width, and the caller's modifier is applied to the input
    // below rather than to this column.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank or whitespace-only label draws no caption. The column then holds only the input,
        // and no 8.dp gap is added.
        if (label.isNotBlank()) {
            Text(
                text = label,
                color = colors.muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                letterSpacing = 0.5.sp,
            )
        }
        // In the error state the text, container and cursor keep their normal colors. Only the
        // indicator line switches to colors.danger.
        val fieldColors = TextFieldDefaults.colors(
            focusedTextColor = colors.text,
            unfocusedTextColor = colors.text,
            errorTextColor = colors.text,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            errorContainerColor = colors.surface,
            cursorColor = colors.accent,
            errorCursorColor = colors.accent,
            focusedIndicatorColor = colors.accent,
            unfocusedIndicatorColor = colors.border,
            errorIndicatorColor = colors.danger,
        )
        // The modifier chain starts with the caller's modifier, then adds full width, a minHeight
        // floor, and autofill semantics when a type is given. A null type appends an empty
        // Modifier, which leaves the chain unchanged. With multiline the field starts at minHeight
        // and grows to at most four lines. The Done key is requested only when onSubmit is set.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .then(
                    autofillContentType?.let { type ->
                        Modifier.semantics { contentType = type }
                    } ?: Modifier
                ),
            singleLine = !multiline,
            maxLines = if (multiline) 4 else 1,
            textStyle = TextStyle(fontFamily = bodyFont, fontSize = 15.sp),
            placeholder = { Text(placeholder, color = colors.faint, fontFamily = bodyFont) },
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                capitalization = capitalization,
                imeAction = if (onSubmit != null) ImeAction.Done else ImeAction.Default,
            ),
            keyboardActions = KeyboardActions(onDone = { onSubmit?.invoke() }),
            visualTransformation = visualTransformation,
            isError = isError,
            shape = RoundedCornerShape(8.dp),
            colors = fieldColors,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun FormField_Preview() {
    // Only the palette is provided here, so the font falls back to LocalBodyFontFamily's default.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The callback does nothing, so typing in the preview never changes the shown text, which
        // stays "value".
        FormField("field", "value", onValueChange = {})
    }
}
