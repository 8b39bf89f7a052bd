package com.ralrazo.alarm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import com.ralrazo.CalendarColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.rememberBodyFontFamily
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Chip colour for reminders. */
internal val ReminderChipColour: Color = Color(0xFF0F766E)

/** Chip colour for alarms. */
internal val AlarmChipColour: Color = Color(0xFFB45309)

const val DefaultBellSizeFraction = 0.3f

private val CentreTextReserve = 132.dp

private val LateNoticeReserve = 64.dp

private val MinLateBell = 48.dp

private val LateNoticeMaxWidth = 300.dp

private val BrandMarkHeight = 18.dp

/**
 * Full-screen backdrop glow drawn in the current calendar colours.
 */
@Composable
internal fun RingingAmbientGlow() {
    // Read here rather than inside drawBehind, because that lambda is not composable and cannot
    // read a CompositionLocal; the colours are captured for drawing.
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .drawBehind { drawAmbientGlow(colors, this) }
    )
}

/**
 * Today's date above the current time, in the system's time zone.
 */
@Composable
internal fun RingingClock(now: Instant) {
    val colors = LocalCalendarColors.current
    val fonts = rememberBodyFontFamily()
    // The zone is looked up on every recomposition, so a change to the system zone shows up at the
    // next redraw driven by a new now.
    val local = now.toLocalDateTime(TimeZone.currentSystemDefault())
    // LocalDateTime.hour runs 0 to 23, so this is always a 24-hour clock whatever the device
    // locale.
    val time = "${local.hour.padded()}:${local.minute.padded()}"
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = formatLongClockDate(local),
            color = colors.muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = fonts,
            letterSpacing = 0.4.sp
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = time,
            color = colors.text,
            fontSize = 62.sp,
            fontWeight = FontWeight.Light,
            fontFamily = fonts,
            letterSpacing = (-1).sp,
            lineHeight = 64.sp
        )
    }
}
