/*
 * Shows a modal dialog that collects a title, a free-text time and one tag for the given date,
 * then hands them to the caller. The three inputs live in remembered Compose state. The tag chips
 * write the selected tag id, and the confirm button looks that id up in availableTags on each
 * recomposition. A click calls onAdd and then onDismiss, but only when the title is not blank and
 * a tag resolves. A private helper supplies themed text-field colours, and a preview renders the
 * dialog with sample tags.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.MONTH_NAMES
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.TextButton
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor

import kotlinx.datetime.LocalDate

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Modal dialog for adding a new event to a specific date.
 *
 * @param date The [LocalDate] of the day the event will be added to.
 * @param availableTags The [EventTag]s that can be assigned to an event.
 * @param onAdd Called with (title, time, EventTag) when the user taps "Add Event" with a non-blank title.
 *   [onDismiss] is invoked immediately after.
 * @param onDismiss Called to close the dialog.
 */
@Composable
fun AddEventDialog(
  date: LocalDate,
  availableTags: List<EventTag>,
  onAdd: (title: String, time: String, EventTag) -> Unit,
  onDismiss: () -> Unit,
) {
  // Theme colours, body font and theme mode come from composition locals, so the dialog follows
  // whatever the enclosing theme provides; the theme mode picks each tag's chip colour.
  val colors = LocalCalendarColors.current
  val inter = LocalBodyFontFamily.current
  val currentTheme = LocalCalendarThemeMode.current

  // Title and time are not keyed, so they keep their values across recompositions even if
  // availableTags changes. Time starts at "09:00" and is passed on as typed, with no format check
  // here.
  var title by remember { mutableStateOf("") }
  var time by remember { mutableStateOf("09:00") }
  // Keyed on availableTags, so a new list resets the selection to its first tag. With an empty
  // list there is nothing to find, so the Add button stays disabled.
  var tagId: String by remember(availableTags) { mutableStateOf(availableTags.firstOrNull()?.id ?: "") }

  // Wrapping the dialog in DisableSelection turns off text selection for everything inside it.
  DisableSelection {
    AlertDialog(
      onDismissRequest = onDismiss,
      confirmButton = {
        val selectedTag = availableTags.find { it.id == tagId }
        Button(
          onClick = remember(selectedTag, onAdd, onDismiss) {
            {
              // The button is enabled whenever a tag resolves, yet a blank or whitespace-only
              // title makes the click do nothing. Title and time are state reads taken at click
              // time, so they need not be remember keys. onAdd runs before onDismiss, so the
              // caller receives the data before the dialog closes.
              if (title.isNotBlank() && selectedTag != null) {
                onAdd(title, time, selectedTag)
                onDismiss()
              }
            }
          },
          enabled = selectedTag != null,
          colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
        ) {
          Text("Add Event", color = colors.onAccent, fontWeight = FontWeight.Bold, fontFamily = inter)
        }
      },
      dismissButton = {
        TextButton(onClick = onDismiss) {
          Text("Cancel", color = colors.muted, fontFamily = inter)
        }
      },
      title = {
        Column {
          Text("New Event", color = colors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
          // monthNumber is 1-based and MONTH_NAMES is indexed from 0. For month 6 the code reads
          // index 5, and the subtitle becomes the day followed by that name.
          Text(
            text = "${date.dayOfMonth} ${MONTH_NAMES[date.monthNumber - 1]}",
            color = colors.muted, fontSize = 12.sp, fontFamily = inter,
          )
        }
      },
      text = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

          // The title and time fields share outlinedTextFieldColors, so they look identical.
          OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title", fontFamily = inter) },
            colors = outlinedTextFieldColors(),
          )

          OutlinedTextField(
            value = time,
            onValueChange = { time = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Time (HH:MM)", fontFamily = inter) },
            colors = outlinedTextFieldColors(),
          )

          // Tag selector — scrollable chip row
          Column {
            Text("Tag", color = colors.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
            Spacer(Modifier.height(6.dp))
            // Horizontal scrolling lets a long tag list overflow the dialog width instead of
            // wrapping.
            Row(
              modifier = Modifier.horizontalScroll(rememberScrollState()),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              // A chip shows as selected when its id equals tagId, and tapping it stores that id.
              // The confirm button then re-resolves selectedTag. If ids repeat, several chips
              // appear selected, while find returns the first match.
              availableTags.forEach { tag ->
                val selected = tagId == tag.id
                // The selected chip uses the theme-specific tag colour at 20% alpha for its
                // background and at full strength for its label; unselected chips use neutral
                // surface and muted colours.
                val tagColor = tag.colourForTheme(currentTheme).asComposeColor()
                FilterChip(
                  selected = selected,
                  onClick = { tagId = tag.id },
                  label = { Text(tag.name, fontSize = 11.sp, fontFamily = inter) },
                  modifier = Modifier.handCursor(),
                  colors = FilterChipDefaults.filterChipColors(
                    containerColor = colors.surface2,
                    labelColor = colors.muted,
                    selectedContainerColor = tagColor.copy(alpha = 0.2f),
                    selectedLabelColor = tagColor,
                  ),
                )
              }
            }
          }
        }
      },
      containerColor = colors.surface,
    )
  }
}

/** Returns [TextFieldColors] styled with the current [LocalCalendarColors]. */
@Composable
private fun outlinedTextFieldColors(): TextFieldColors {
  // The helper reads the composition local itself, so it can only be called from composable code.
  val c = LocalCalendarColors.current
  return OutlinedTextFieldDefaults.colors(
    focusedTextColor = c.text,
    unfocusedTextColor = c.text,
    cursorColor = c.accent,
    focusedBorderColor = c.accent,
    unfocusedBorderColor = c.border,
    focusedLabelColor = c.accent,
    unfocusedLabelColor = c.muted,
  )
}

/**
 * The preview passes three fixed tags and no-op callbacks, so the first tag starts selected and
 * confirming does nothing visible.
 */
@Preview
@Composable
fun AddEventDialog_Preview() {
  val tags = listOf(
    EventTag.fixed("1", "Work", Colour(255, 87, 34)),
    EventTag.fixed("2", "Personal", Colour(76, 175, 80)),
    EventTag.fixed("3", "Birthday", Colour(33, 150, 243)),
  )
  val date = LocalDate(2024, 6, 15)
  AddEventDialog(
    date = date,
    availableTags = tags,
    onAdd = { _, _, _ -> },
    onDismiss = {},
  )
}
