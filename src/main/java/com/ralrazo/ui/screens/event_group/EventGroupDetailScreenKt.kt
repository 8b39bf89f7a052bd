/*
 * Shows one full-width row in which a muted hint fills the leftover space and each label becomes a
 * bold accent-colored tap target that calls its paired callback.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors

// Draws a hint text followed by a row of clickable action labels.
@Composable
internal fun PointerHintLine(
  hint: AnnotatedString,
  actions: List<Pair<String, () -> Unit>>
) {
  // Both values come from composition locals, so the row follows whatever theme an enclosing
  // provider sets.
  val colors = LocalCalendarColors.current
  val bodyFont = LocalBodyFontFamily.current
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(bottom = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Weight 1f gives the hint all the width the labels leave, which pushes the actions to the
    // right end.
    Text(
      hint,
      modifier = Modifier.weight(1f),
      color = colors.muted,
      fontSize = 12.sp,
      fontFamily = bodyFont
    )
    // Start padding sits outside the tap area, clip before clickable rounds the ripple, and the
    // inner padding widens the hit area; an empty list shows only the hint.
    actions.forEach { (label, onClick) ->
      Text(
        label,
        modifier = Modifier
          .padding(start = 8.dp)
          .clip(RoundedCornerShape(7.dp))
          .clickable(onClick = onClick)
          .padding(horizontal = 6.dp, vertical = 3.dp),
        color = colors.accent,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont
      )
    }
  }
}
