package com.ralrazo.ui.components.date_picker

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.units.Month
import com.ralrazo.ui.adaptive.LocalPickerAnchor
import com.ralrazo.ui.components.date_range.SingleDatePickerSheet
import com.ralrazo.ui.sheets.LocalSubPanelHost
import com.ralrazo.ui.util.asAccentOn
import kotlinx.datetime.LocalDate

// ── The single-date picker, exposed for callers that manage their own trigger.
// Opens the sub-panel sheet when a sub-panel host is present, otherwise the anchored popover.
@Composable
fun SingleDatePicker(
  initialDate: LocalDate,
  accent: Color,
  today: LocalDate,
  onDismiss: () -> Unit,
  onConfirm: (LocalDate) -> Unit,
  startExpanded: Boolean = false,
) {
  val page = LocalCalendarColors.current.bg
  // Accent adjusted to stay readable on the page background.
  val readableAccent = remember(accent, page) {
    accent.asAccentOn(page)
  }
  val host = LocalSubPanelHost.current
  // Only the popover branch receives startExpanded; the sheet opens without it.
  if (host != null) {
    SingleDatePickerSheet(
      initialDate = initialDate,
      accent = readableAccent,
      today = today,
      onDismiss = onDismiss,
      onConfirm = onConfirm,
    )
  } else {
    DatePickerPopover(
      initialDate = initialDate,
      accent = readableAccent,
      today = today,
      onDismiss = onDismiss,
      onConfirm = onConfirm,
      startExpanded = startExpanded,
    )
  }
}

/**
 * Month is built from month number first, then year.
 */
fun monthOf(date: LocalDate): Month = Month(date.monthNumber, date.year)

@Composable
private fun DatePickerPopover(
  initialDate: LocalDate,
  accent: Color,
  today: LocalDate,
  onDismiss: () -> Unit,
  onConfirm: (LocalDate) -> Unit,
  startExpanded: Boolean,
) {
  // Remembered without keys, so a new initialDate or startExpanded passed while the popover is
  // open does not reset the picker state.
  val state = remember { DatePickerState(initialDate, startExpanded) }
  val anchor = LocalPickerAnchor.current
  // Screen bounds of the opener, captured once when the popover opens.
  val opener = remember { anchor.screenBounds }
  // Keyed on Unit, so the effect starts once when the popover enters and is disposed when it
  // leaves, not on recomposition.
  DisposableEffect(Unit) { anchorEffect(anchor) }
  val cache = rememberPickerEventCache()

  // Turning off the platform default width lets the dialog content size itself.
  val props = DialogProperties(usePlatformDefaultWidth = false)
  Dialog(onDismissRequest = onDismiss, properties = props) {
    datePickerDialogContent(
      state = state,
      onDismiss = onDismiss,
      initialDate = initialDate,
      accent = accent,
      today = today,
      cache = cache,
      onConfirm = onConfirm,
      opener = opener,
    )
  }

}
