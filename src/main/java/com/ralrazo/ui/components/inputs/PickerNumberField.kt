/*
 * Renders a two-digit numeric picker field in Compose, plus helpers that build its TextFieldValue.
 * The field keeps no text of its own: the caller holds the value and gets every edit through
 * onValueChange, after the input has been reduced to digits. A remembered focused flag holds the
 * last focus state, so onFocus and onLeave fire only when focus changes, and gaining focus first
 * selects the whole text. Up and Down key presses are consumed and sent to onNudge as +1 or -1
 * instead of moving the caret.
 */
package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

@Composable
fun PickerNumberField(
  value: TextFieldValue,
  onValueChange: (TextFieldValue) -> Unit,
  label: String,
  width: Dp,
  on: Boolean,
  outlined: Boolean,
  onFocus: () -> Unit,
  onLeave: () -> Unit,
  onNudge: (Int) -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = LocalCalendarColors.current
  // Holds the focus state from the previous onFocusChanged callback, so repeated callbacks with an
  // unchanged state trigger nothing.
  var focused by remember { mutableStateOf(false) }
  // Either flag gives the accent border and text colour, but only on also switches the background
  // to accentBg.
  val accented = on || outlined
  Column(
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(5.dp),
  ) {
    // Input is reduced to digits and capped at two characters before the caller sees it: past
    // two, the last two digits before the caret are kept, so "0|0" typed "3", "0" gives "30" and
    // pasting "1a234" yields "34".
    BasicTextField(
      value = value,
      onValueChange = { typed ->
        val digits = typed.text.filter(Char::isDigit)
        onValueChange(typed.copy(text = if (digits.length > 2) typed.text.take(typed.selection.end).filter(Char::isDigit).takeLast(2) else digits))
      },
      modifier = modifier
        .width(width)
        .background(
          color = if (on) colors.accentBg else colors.surface2,
          shape = RoundedCornerShape(10.dp),
        )
        .border(
          width = 1.5.dp,
          color = when {
            // For example, on false and outlined true gives an accent border and accent text over
            // the surface2 background.
            accented -> colors.accent
            else -> Color.Transparent
          },
          shape = RoundedCornerShape(10.dp),
        )
        .padding(vertical = 9.dp)
        .onFocusChanged { state ->
          if (state.isFocused && !focused) {
            // Each picker field is one fixed two-digit group; selecting it here
            // makes the next digit replace the group instead of editing in place.
            onValueChange(value.copy(selection = TextRange(0, value.text.length)))
            // Runs after the select-all value has been sent to the caller.
            onFocus()
          }
          if (!state.isFocused && focused) {
            // Fires only when the field loses focus after having had it.
            onLeave()
          }
          // This is updated last so both checks above compare against the previous state.
          focused = state.isFocused
        }
        .onPreviewKeyEvent { event ->
          if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
          // Only KeyDown events get here; returning true consumes the key so the text field does
          // not also handle it, while returning false passes other keys through.
          when (event.key) {
            Key.DirectionUp -> {
              onNudge(1)
              true
            }
            Key.DirectionDown -> {
              onNudge(-1)
              true
            }
            else -> false
          }
        },
      textStyle = TextStyle(
        color = if (accented) colors.accent else colors.text,
        fontSize = 26.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalBodyFontFamily.current,
        fontFeatureSettings = "tnum",
        textAlign = TextAlign.Center,
      ),
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      singleLine = true,
      cursorBrush = SolidColor(colors.accent),
    )
    // The label sits under the field, with the 5.dp gap from the Column's arrangement.
    PickerLabel(label, colors.faint, 9.sp)
  }
}

/**
 * Takes the text from twoDigits and puts the caret after it, unless selectAll is set; for a
 * two-character text, selectAll gives TextRange(0, 2).
 */
fun twoDigitField(value: Int, selectAll: Boolean = false): TextFieldValue {
  val text = twoDigits(value)
  return TextFieldValue(
    text = text,
    selection = if (selectAll) TextRange(0, text.length) else TextRange(text.length),
  )
}

/**
 * Applies the same whole-text selection that the focus handler sets.
 */
fun TextFieldValue.allSelected(): TextFieldValue = copy(selection = TextRange(0, text.length))
