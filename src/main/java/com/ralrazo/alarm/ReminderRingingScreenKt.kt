/*
 * Draws the screen shown while a reminder rings, and the bottom sheet that pushes it back to a
 * later moment. ReminderRingingScreen holds the screen's own state (a captured current time, sheet
 * visibility, confirmation and mute) and lays out the centre content, with a "Remind Me Later"
 * button that opens the defer sheet. A confirmed target goes to onDefer, and a confirmation
 * overlay then takes priority over the sheet. ReminderDeferSheetContent edits state holders its
 * caller owns, and calculateTarget turns a mode, duration, time and day offset into an instant.
 * formatResolvedTarget writes that instant in the system zone.
 */
package com.ralrazo.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalenditeTheme
import com.ralrazo.applaunch.LocalAppCatalog
import com.ralrazo.data_classes.Duration
import com.ralrazo.lightSandColors
import com.ralrazo.localCalendarColors
import com.ralrazo.rememberBodyFontFamily
import com.ralrazo.ui.adaptive.clickable
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.ralrazo.CalendarColors
import com.ralrazo.models.AlertAction
import com.ralrazo.ui.components.inputs.DayOffsetMode
import com.ralrazo.ui.components.inputs.DurationPicker

/**
 * Pill button in two looks: filled uses the accent fill with bg-coloured text, and outlined uses a
 * transparent fill with the border colour and muted text. When disabled it fades to 40% opacity
 * and passes enabled = false to the click modifier.
 */
@Composable
private fun SheetActionButton(
        label: String,
        filled: Boolean,
        enabled: Boolean,
        modifier: Modifier = Modifier,
        onClick: () -> Unit
) {
    val colors = localCalendarColors.current
    // Clip comes before background so the fill follows the rounded shape. A 99 dp radius exceeds
    // half the button's height, so both ends come out as semicircles.
    Box(
            modifier =
                    modifier.alpha(if (enabled) 1f else 0.4f)
                            .clip(RoundedCornerShape(99.dp))
                            .background(if (filled) colors.accent else Color.Transparent)
                            .border(
                                    if (filled) 1.5.dp else 1.dp,
                                    if (filled) colors.accent else colors.border,
                                    RoundedCornerShape(99.dp),
                            )
                            .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = enabled,
                                    onClick = onClick,
                            )
                            .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center,
    ) {
        Text(
                text = label,
                color = if (filled) colors.bg else colors.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = rememberBodyFontFamily(),
                letterSpacing = 0.2.sp,
        )
    }
}

/**
 * In Duration mode the result is now plus the minute count from toTotalMinutes, so 09:00 with a
 * 90-minute duration gives 10:30. Any other mode takes today's date in the system zone, adds
 * dayOffset days and pairs it with exactTime. Nothing here checks that the result lies after now:
 * at 15:00 with offset 0 and exactTime 09:00, the result is six hours earlier.
 */
internal fun calculateTarget(
        now: Instant,
        mode: DeferMode,
        duration: Duration,
        exactTime: LocalTime,
        dayOffset: Int
): Instant {
    return if (mode == DeferMode.Duration) {
        now + duration.toTotalMinutes().toDuration(DurationUnit.MINUTES)
    } else {
        val timeZone = TimeZone.currentSystemDefault()
        val current = now.toLocalDateTime(timeZone)
        // Calendar-day arithmetic rolls across month ends, so 31 Jan plus 1 day is 1 Feb.
        val targetDate = current.date.plus(dayOffset, DateTimeUnit.DAY)
        LocalDateTime(targetDate, exactTime).toInstant(timeZone)
    }
}

/**
 * Day and month come from the enum names, which are upper case, giving text such as "WED 3 JUN".
 */
private fun formatClockDate(local: LocalDateTime): String {
    val day = local.dayOfWeek.name.take(3)
    val month = local.month.name.take(3)
    return "$day ${local.dayOfMonth} $month"
}

/**
 * The enum names are cut to three letters and title-cased, the day of month stays unpadded, and
 * the time is zero-padded, so 4 Jun at 7:05 on a Thursday becomes "Thu 4 Jun, 07:05".
 */
internal fun formatResolvedTarget(target: Instant): String {
    val local = target.toLocalDateTime(TimeZone.currentSystemDefault())
    val day =
            local.dayOfWeek.name.take(3).lowercase().replaceFirstChar {
                it.uppercaseChar()
            }
    val month =
            local.month.name.take(3).lowercase().replaceFirstChar {
                it.uppercaseChar()
            }
    return "$day ${local.dayOfMonth} $month, ${twoDigits(local.hour)}:${twoDigits(local.minute)}"
}

/** Local date, in the system zone, of a time given in epoch seconds. */
private fun Long.toLocalDate(): LocalDate =
        Instant.fromEpochSeconds(this).toLocalDateTime(TimeZone.currentSystemDefault()).date

/** A time given in epoch seconds, written as the resolved targets are ("Wed 3 Jun, 09:00"). */
private fun Long.asNoteDateTime(): String = formatResolvedTarget(Instant.fromEpochSeconds(this))

/**
 * Pads on the left to at least two characters: 7 gives "07", 12 stays "12", and 123 is unchanged.
 */
internal fun twoDigits(value: Int): String = value.toString().padStart(2, '0')

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun ReminderRingingScreen_Preview() {
    val colors = lightSandColors
    // Supplies the light sand palette so that localCalendarColors.current reads it inside the
    // preview.
    androidx.compose.runtime.CompositionLocalProvider(localCalendarColors provides colors) {
        ReminderRingingScreen(
                reminderTitle = "Design review",
                onDefer = {},
                onComplete = {},
                onRemindMeLater = {},
                onMute = {},
        )
    }
}

/**
 * Only the first call flips muted and calls onMute, and later calls with the same holder do
 * nothing. The flag is set before the callback runs.
 */
internal fun muteAndNotify(onMute: () -> Unit, muted: MutableState<Boolean>) {
    if (!muted.value) {
        muted.value = true
        onMute()
    }
}

/**
 * onComplete runs first, so if it throws, no "Done" confirmation is set.
 */
internal fun completeAndConfirm(
        onComplete: () -> Unit,
        completionMessage: String,
        confirmation: MutableState<ReminderConfirmation?>,
) {
    onComplete()
    confirmation.value = ReminderConfirmation("Done", completionMessage)
}

@Composable
private fun ReminderRingingScreen(
    reminderTitle: String,
    scheduledEpochSeconds: Long?,
    slotLabel: String?,
    scheduleSnapshotCaptured: Boolean,
    action: AlertAction,
    showDeferAction: Boolean,
    late: LateRing?,
    appPackageName: String,
    bellFromWindow: Dp,
    waveFromWindow: Dp,
    onAction: () -> Unit,
    onDefer: (Instant) -> Unit,
    onMute: () -> Unit
) {
    // now is captured once at first composition and never reassigned here. The late-ring lines and
    // the defer sheet therefore both measure from that moment.
    var now by remember { mutableStateOf(Clock.System.now()) }
    var showDeferSheet by remember { mutableStateOf(false) }
    var confirmation by remember { mutableStateOf<ReminderConfirmation?>(null) }
    var slideResetKey by remember { mutableIntStateOf(0) }
    var muted by remember { mutableStateOf(false) }

    // slotLabel wins whenever it is present. Without it, the category reads "Reminder" when a
    // scheduled time exists and "Reminder reference removed" when it does not. A missing time is
    // described differently depending on whether a schedule snapshot was captured.
    CalenditeTheme(content = {
        val date = scheduledEpochSeconds?.toLocalDate()
        val category = slotLabel ?: if (date == null) "Reminder reference removed" else "Reminder"
        val scheduleDescription = scheduledEpochSeconds?.asNoteDateTime()
            ?: if (scheduleSnapshotCaptured) "No reminder date" else "Reminder missing on this device"
        val appIcon = LocalAppCatalog.current?.iconFor(appPackageName)

        BoxWithConstraints {
            // Bell and wave sizes follow the window size and the height this box gets.
            val bellDiameter = ringingBellDiameter(bellFromWindow, maxHeight, late != null)
            val maxWaveDiameter = ringingWaveDiameter(waveFromWindow, maxHeight, late != null)
            // The first argument is true only while no confirmation is shown and the screen is not
            // muted.
            RingingCentreContent(
                confirmation == null && !muted,
                "Reminder",
                reminderTitle,
                category,
                ReminderChipColour,
                scheduleDescription,
                bellDiameter,
                maxWaveDiameter,
                action,
                appIcon,
                onAction,
                muted,
                {
                    // This sets local state first, so the flag above turns false on the next
                    // recomposition, then reports to the caller. It runs on every tap and has no
                    // guard like muteAndNotify's.
                    muted = true
                    onMute()
                },
                lateRingLines(late, now),
            )
            // With the defer action on, "Remind Me Later" opens the defer sheet.
            if (showDeferAction) {
                // Pins the button to the bottom edge of the same box, drawn over the centre
                // content.
                Box(Modifier.align(Alignment.BottomCenter)) {
                    OutlinePillButton("Remind Me Later") { showDeferSheet = true }
                }
            }
        }

        val shownConfirmation = confirmation
        when {
            // confirmation is a delegated property, so it is copied to a local to smart-cast it. A
            // pending confirmation is shown before the sheet, and its reset hands control back to
            // onAction.
            shownConfirmation != null -> ReminderConfirmationOverlay(
                confirmation = shownConfirmation,
                onReset = onAction,
            )

            // Confirming closes the sheet, reports the target, then sets a "Deferred" confirmation
            // such as "Ringing again Thu 4 Jun, 09:00…". That confirmation replaces the sheet on
            // the next composition.
            showDeferSheet -> ReminderDeferSheet(
                visible = true,
                reminderTitle = reminderTitle,
                now = now,
                onConfirm = { target ->
                    showDeferSheet = false
                    onDefer(target)
                    confirmation = ReminderConfirmation(
                        "Deferred",
                        "Ringing again ${formatResolvedTarget(target)}. The schedule is unchanged.",
                    )
                },
                onDismiss = { showDeferSheet = false },
            )

            else -> Unit
        }
    })
}

/** Handle + title + content + buttons, all inside the sheet. */
@Composable
internal fun ReminderDeferSheetContent(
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
  // target and isValid come from the caller, and this function only writes the state holders and
  // shows what it is given. The full-size box anchors the sheet to the bottom of the screen.
  Box(
    modifier = Modifier.fillMaxSize(),
    contentAlignment = Alignment.BottomCenter,
  ) {
    // Clip, background and border share one top-rounded shape so their edges line up.
    // navigationBarsPadding keeps the buttons above the system navigation bar.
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
      // A 40 × 4 dp grab bar, drawn in the border colour.
      Box(
        modifier = Modifier
          .width(40.dp)
          .height(4.dp)
          .clip(RoundedCornerShape(99.dp))
          .background(colors.border),
      )
      Spacer(Modifier.height(16.dp))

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
      // remember has no keys, so this lambda keeps the holders from the first composition. The
      // caller must pass the same holder objects on every recomposition.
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
          // Same rule as above: the remembered lambda writes to the first selectedDurationState it
          // saw.
          val onDurationChange = remember {
            { newDuration: Duration -> selectedDurationState.value = newDuration }
          }
          // The picker sets no minimum; a zero duration leaves Remind Me disabled.
          DurationPicker(
            initialDuration = duration,
            onDurationChanged = onDurationChange,
            modifier = Modifier.fillMaxWidth(),
            dayOffsetMode = DayOffsetMode.ALLOW_PLUS_DAYS,
          )
        }

        DeferMode.ExactTime -> {
          val time = exactTimeState.value
          val dayOffset = dayOffsetState.intValue
          // Tapping the launcher reopens the time picker through the shared flag. That is the same
          // flag the mode switch sets.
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
      // The resolved target is shown even when it is not valid, so an exact time that has already
      // passed still appears here.
      Text(
        text = formatResolvedTarget(target),
        color = colors.accent,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = rememberBodyFontFamily(),
        letterSpacing = 0.2.sp,
        textAlign = TextAlign.Center,
      )
      // The error text shows only in ExactTime mode. An invalid Duration choice just disables the
      // confirm button.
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
      // Each button takes weight 1f, so the two split the row's width equally around a 12 dp gap.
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
        // Keyed on target, so the lambda is rebuilt whenever the target changes. Without that key,
        // a tap would confirm the instant from an earlier composition.
        val remindMe = remember(onConfirm, target) { { onConfirm(target) } }
        // Bound to isValid, so an invalid target both blocks the tap and fades the button.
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
