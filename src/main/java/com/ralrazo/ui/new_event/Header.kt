/*
 * Draws the event editor's centered headline. The title is split at its last space: the text
 * before it uses the normal text color, and the final word is accent-colored and underlined. An
 * optional muted subtitle sits below. Colors and font are read from the LocalCalendarColors and
 * LocalHeaderFontFamily composition locals.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Event editor header — last word of [title] is accent + underline. Optional [subtitle]
 * renders as muted secondary text below the headline.
 */
@Composable
fun EventFormHeader(title: String = "New Event", subtitle: String? = null) {
  val colors = LocalCalendarColors.current
  val headerFont = LocalHeaderFontFamily.current
  val lastSpace = title.lastIndexOf(' ')
  // For "Edit Event", lastSpace is 4, so leadIn is "Edit " and keeps its space so the words stay
  // apart. lastWord is "Event". A title with no space gives -1, an empty leadIn and the whole
  // title accented. A title ending in a space gives an empty lastWord.
  val leadIn = if (lastSpace >= 0) title.substring(0, lastSpace + 1) else ""
  val lastWord = if (lastSpace >= 0) title.substring(lastSpace + 1) else title
  val headline = buildAnnotatedString {
    withStyle(SpanStyle(color = colors.text)) { append(leadIn) }
    withStyle(
      SpanStyle(
        color = colors.accent,
        textDecoration = TextDecoration.Underline
      )
    ) { append(lastWord) }
  }
  Column(modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text(text = headline, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
      fontSize = 34.sp, fontWeight = FontWeight.Bold,
      fontFamily = headerFont, textAlign = TextAlign.Center, lineHeight = 40.sp)
    // When subtitle is null no second child is added, so the Column's 4.dp gap never appears.
    if (subtitle != null) {
      Text(text = subtitle, modifier = Modifier.fillMaxWidth(),
        color = colors.muted, fontSize = 14.sp, fontWeight = FontWeight.Normal,
        fontFamily = headerFont, textAlign = TextAlign.Center)
    }
  }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun EventFormHeader_Preview() {
  // Only the colors local is provided here. The three headers cover the default title, another
  // two-word title and the subtitle case.
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    Column(modifier = Modifier.fillMaxWidth().background(LightSandColors.surface)
      .padding(horizontal = 24.dp, vertical = 12.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp)) {
      EventFormHeader(); EventFormHeader("Edit Event")
      EventFormHeader(title = "New Event", subtitle = "No poster found — enter manually")
    }
  }
}
