/*
 * Renders a single-line search input as one Box, with a round clear chip laid over the right end
 * of a text field. The field does not hold its text: each edit goes to onValueChange, and the
 * text, placeholder and chip all follow whatever value the caller passes back. Focus changes flow
 * from the text field's focus modifier into a local flag, which drives the border, and then out to
 * the caller's callback.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable

/**
 * Single-line text field with a placeholder and a clear "x" chip shown while
 * the value is not empty. When [outlined], the whole control (clear chip
 * included) gets a rounded [fill] and an accent border while focused;
 * otherwise it has no chrome. The caller owns the value, the focus requester
 * and the focus callback.
 */
@Composable
internal fun AddressSearchField(
  value: String,
  onValueChange: (String) -> Unit,
  onFocusChanged: (Boolean) -> Unit,
  onClear: () -> Unit,
  focusRequester: FocusRequester,
  placeholder: String,
  modifier: Modifier = Modifier,
  outlined: Boolean = true,
  fill: Color = LocalCalendarColors.current.surface,
) {
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current
  // Starts false and is set only by the focus handler below; it is read only to decide whether the
  // border is drawn.
  var focused by remember { mutableStateOf(false) }
  // Outlined: rounded fill, plus the accent border while focused; otherwise no chrome.
  val chrome =
    if (outlined) {
      // The clip comes before the background so the fill follows the 10dp corners, and the border
      // is chained after it in the same shape.
      Modifier
        .clip(RoundedCornerShape(10.dp))
        .background(fill)
        .then(if (focused) Modifier.border(1.5.dp, colors.accent, RoundedCornerShape(10.dp)) else Modifier)
    } else {
      Modifier
    }
  // The caller's modifier goes first, then width and chrome, so the fill and border wrap both the
  // text field and the chip.
  Box(modifier = modifier.fillMaxWidth().then(chrome)) {
    // Keyed on onFocusChanged, so the focus modifier gets the same lambda across recompositions
    // and a new one only when the caller passes a different callback.
    val onFocus = remember(onFocusChanged) {
      { state: FocusState ->
        val has = state.isFocused
        // The local flag is updated before the caller hears of the change, so the border tracks
        // focus whatever the callback does.
        focused = has
        onFocusChanged(has)
      }
    }
    // The 42dp end padding keeps typed text clear of the chip: a 26dp chip plus an 8dp inset is
    // 34dp, which leaves an 8dp gap.
    BasicTextField(
      value = value,
      onValueChange = onValueChange,
      modifier = Modifier
        .fillMaxWidth()
        .focusRequester(focusRequester)
        .onFocusChanged(onFocus)
        .padding(start = 14.dp, top = 14.dp, end = 42.dp, bottom = 14.dp),
      singleLine = true,
      textStyle = TextStyle(color = colors.text, fontSize = 14.sp, fontFamily = bodyFont),
      cursorBrush = SolidColor(colors.accent),
      decorationBox = { inner ->
        if (value.isEmpty()) {
          // The placeholder uses the same 14sp body font as typed text and shows only while the
          // value is empty.
          Text(placeholder, color = colors.faint, fontSize = 14.sp, fontFamily = bodyFont)
        }
        inner()
      },
    )
    // Uses the same emptiness test as the placeholder, so exactly one of the placeholder and the
    // chip is shown at a time.
    if (value.isNotEmpty()) {
      // Tapping the chip only calls onClear, so clearing the text and moving focus are left to the
      // caller.
      Box(
        modifier = Modifier
          .align(Alignment.CenterEnd)
          .padding(end = 8.dp)
          .size(26.dp)
          .clip(CircleShape)
          .background(colors.surface2)
          .clickable(onClick = onClear),
        contentAlignment = Alignment.Center,
      ) {
        // A 14dp icon centred in the 26dp circle.
        Icon(
          Icons.Filled.Close,
          contentDescription = "Clear",
          modifier = Modifier.size(14.dp),
          tint = colors.muted,
        )
      }
    }
  }
}
