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
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.ui.tooling.preview.Preview

@Composable
private fun SheetActionButton(
        label: String,
        filled: Boolean,
        enabled: Boolean,
        modifier: Modifier = Modifier,
        onClick: () -> Unit
) {
    val colors = localCalendarColors.current
    // Disabled buttons dim to 40% alpha and also ignore clicks. The indication is null, so taps
    // show no ripple.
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

private fun calculateTarget(
        now: Instant,
        mode: DeferMode,
        duration: Duration,
        exactTime: LocalTime,
        dayOffset: Int
): Instant {
    // Any mode other than Duration falls through to the exact-time branch. With dayOffset 0 and an
    // exactTime already passed today, the result lies before now.
    return if (mode == DeferMode.Duration) {
        // Adds the whole duration as minutes to the absolute instant, so time-zone shifts do not
        // affect it. For example, a duration totalling 90 minutes gives now + 1h30m.
        now + duration.toTotalMinutes().toDuration(DurationUnit.MINUTES)
    } else {
        val timeZone = TimeZone.currentSystemDefault()
        val current = now.toLocalDateTime(timeZone)
        // The day offset is applied to the local calendar date, not as 24-hour steps. For example,
        // 22:30 with offset 1 and exactTime 08:00 gives 08:00 on the next local day.
        val targetDate = current.date.plus(dayOffset, DateTimeUnit.DAY)
        // Wall-clock time is converted back using the same system zone that was used to read the
        // current date.
        LocalDateTime(targetDate, exactTime).toInstant(timeZone)
    }
}

private fun formatClockDate(local: LocalDateTime): String {
    val day = local.dayOfWeek.name.take(3)
    val month = local.month.name.take(3)
    return "$day ${local.dayOfMonth} $month"
}

private fun formatResolvedTarget(target: Instant): String {
    val local = target.toLocalDateTime(TimeZone.currentSystemDefault())
    // Enum names are upper case, so "WEDNESDAY" becomes "Wed". formatClockDate keeps them upper
    // case, such as "WED".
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

/**
 * Pads to two characters, so 7 becomes "07". Values of 10 or more are unchanged.
 */
private fun twoDigits(value: Int): String = value.toString().padStart(2, '0')

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
fun ReminderRingingScreen_Preview() {
    val colors = lightSandColors
    androidx.compose.runtime.CompositionLocalProvider(localCalendarColors provides colors) {
        ReminderRingingScreen(
                reminder =
                        ReminderEvent(
                                id = "reminder",
                                title = "Design review",
                                startAt = Clock.System.now(),
                                time =
                                        LocalTime(
                                                Clock.System.now()
                                                        .toLocalDateTime(TimeZone.currentSystemDefault())
                                                        .hour,
                                                Clock.System.now()
                                                        .toLocalDateTime(TimeZone.currentSystemDefault())
                                                        .minute,
                                        ),
                                durationMinutes = 45,
                                firedAt = Clock.System.now(),
                        ),
                onDismiss = {},
                onComplete = {},
                onSnooze = {},
                onSchedule = {},
                onMute = {},
        )
    }
}

private fun muteAndNotify(onMute: () -> Unit, muted: MutableState<Boolean>) {
    // The guard makes onMute fire at most once while muted stays true, so repeated taps are
    // ignored.
    if (!muted.value) {
        muted.value = true
        onMute()
    }
}

private fun completeAndConfirm(
        onComplete: () -> Unit,
        completionMessage: String,
        confirmation: MutableState<ReminderConfirmation?>,
) {
    // The caller's completion runs before the confirmation is shown.
    onComplete()
    confirmation.value = ReminderConfirmation("Done", completionMessage)
}
