@file:JvmName("ReminderRingingScreenKt")

package com.ralrazo.alarm

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.DurationPicker
import kotlin.time.Instant
import kotlinx.datetime.LocalTime

/** Handle + title + content + buttons, all inside the sheet. */
@Composable
private fun ReminderDeferSheetContent(
  colors: CalendarColors,
  reminderTitle: String,
  target: Instant,
  isValid: Boolean,
  modeState: MutableState<DeferMode>,
  showExactTimePickerState: MutableState<Boolean>,
  selectedDurationState: MutableState<Duration>,
  exactTimeState: MutableState<LocalTime>,
  dayOffsetState: MutableIntState,
  onDismiss: () -> Unit,
  onConfirm: (Instant) -> Unit,
  animatedVisibilityScope: AnimatedVisibilityScope,
) {
  // Filling the screen and aligning to BottomCenter keeps the sheet pinned to the bottom edge
  // whatever its height.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // Clip runs before background so the surface gets the rounded top corners, and the border
    // reuses that shape so its outline follows them. navigationBarsPadding comes after background,
    // so the surface extends behind the navigation bar while the content stays above it.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
        .background(colors.surface)
        .border(
          width = 1.dp,
          color = colors.border,
          shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        )
        .navigationBarsPadding()
        .padding(horizontal = 24.dp)
        .padding(top = 10.dp, bottom = 20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Drag handle: a 99dp corner radius is more than half the 4dp height, so the ends are fully
      // round.
      Box(
        modifier = Modifier
          .width(40.dp)
          .height(4.dp)
          .clip(RoundedCornerShape(99.dp))
          .background(colors.border),
      )
      Spacer(Modifier.height(16.dp))

      // Kotlin's uppercase() is locale-invariant. maxLines keeps a long title to a single line.
      Text(
        text = reminderTitle.uppercase(),
        color = colors.faint,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = rememberBodyFontFamily(),
        letterSpacing = 2.4.sp,
        maxLines = 1,
      )
      Spacer(Modifier.height(5.dp))
      SheetTitle()
      Spacer(Modifier.height(20.dp))

      FieldLabel("Mode")
      Spacer(Modifier.height(8.dp))
      val mode = modeState.value
      // Unkeyed remember is enough here because the lambda writes through the state holders rather
      // than captured values. The same MutableState instances must therefore be passed on every
      // recomposition.
      val onModeChange = remember {
        { newMode: DeferMode ->
          modeState.value = newMode
          // Switching to exact time opens the time picker right away
          if (newMode == DeferMode.ExactTime) {
            showExactTimePickerState.value = true
          }
        }
      }
      DeferModePicker(mode = mode, onModeChange = onModeChange)
      Spacer(Modifier.height(20.dp))
      when (modeState.value) {
        DeferMode.Duration -> {
          val duration = selectedDurationState.value
          val onDurationChange = remember {
            { newDuration: Duration -> selectedDurationState.value = newDuration }
          }
          // The picker receives a two-minute minimum for the deferral.
          DurationPicker(
            value = duration,
            onValueChange = onDurationChange,
            min = Duration(minutes = 2),
            modifier = Modifier.fillMaxWidth(),
            dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
          )
        }

        DeferMode.ExactTime -> {
          val time = exactTimeState.value
          val dayOffset = dayOffsetState.intValue
          // Tapping the launcher only reopens the picker; time and dayOffset are read here just
          // for display.
          val onClick = remember {
            { showExactTimePickerState.value = true }
          }
          ExactTimePickerLauncher(
            time = time,
            dayOffset = dayOffset,
            onClick = onClick,
          )
        }
      }

      Spacer(Modifier.height(14.dp))
      Text(
        text = formatResolvedTarget(target),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = rememberBodyFontFamily(),
        letterSpacing = 0.2.sp,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(4.dp))
      // A blank line keeps the layout height stable when there is no error
      Text(
        text = if (modeState.value == DeferMode.ExactTime && !isValid) {
          "That time has already passed — add a day or pick a later time."
        } else {
          " "
        },
        color = Color(0xFFA33B2E),
        fontSize = 11.sp,
        fontFamily = rememberBodyFontFamily(),
        textAlign = TextAlign.Center,
        lineHeight = 16.sp,
      )

      Spacer(Modifier.height(16.dp))
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        SheetActionButton(
          label = "Cancel",
          filled = false,
          enabled = true,
          modifier = Modifier.weight(1f),
          onClick = onDismiss,
        )
        // Keyed on target so the click handler captures the currently resolved instant. Without
        // the key, Remind Me would keep confirming whichever target existed when the lambda was
        // first created.
        val remindMe = remember(onConfirm, target) { { onConfirm(target) } }
        SheetActionButton(
          label = "Remind Me",
          filled = true,
          enabled = isValid,
          modifier = Modifier.weight(1f),
          onClick = remindMe,
        )
      }
    }
  }
}
