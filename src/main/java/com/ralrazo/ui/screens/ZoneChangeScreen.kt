package com.ralrazo.ui.screens

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.applaunch.SheetActionButton
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.ui.LocalTimePickerClock
import com.ralrazo.ui.adaptive.anchorsPicker
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.InlineToast
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.components.ValueRow
import com.ralrazo.ui.components.date_picker.SingleDatePicker
import com.ralrazo.ui.components.inputs.TimePickerField
import com.ralrazo.ui.components.inputs.TimeZoneSheet
import com.ralrazo.ui.components.inputs.aheadOf
import com.ralrazo.ui.components.inputs.zoneCity
import com.ralrazo.ui.components.rememberInlineToastState
import com.ralrazo.ui.new_event.AddDescriptionLink
import com.ralrazo.ui.new_event.DateBox
import com.ralrazo.ui.new_event.formatClockDigits
import com.ralrazo.ui.new_event.periodSuffixOrNull
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

// Schedule a period in which the calendar follows another time zone.
//
// Every control below answers one of three questions:
//
//   * which zone do you follow?                  -> Time Zone
//   * from when?                                 -> From
//   * until when, if at all?                     -> Until
//
// A change that has already ended is never listed.
@Composable
fun ZoneChangeScreen(
    state: CalendarState,
    // When set, the zone, the From and the Until open filled.
    initialZone: String? = null,
    initialFrom: LocalDateTime? = null,
    initialUntil: LocalDateTime? = null,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val uses12Hour = LocalTimePickerClock.current.uses12Hour
    // Remembered once, so a system zone change while this screen is open is not picked up until
    // the screen is recreated.
    val home = remember { TimeZone.currentSystemDefault() }
    // One frozen read for "now", so the default From and every overlap check
    // see the same instant.
    val now = remember { Clock.System.now() }
    val today = state.today

    var zone by remember { mutableStateOf(initialZone) }
    // Without an initial From, the next whole hour on the home clock.
    var from by remember {
        // An initial From is taken as given, with no check against now or today.
        mutableStateOf(
            initialFrom?.let { End(it.date, it.time) } ?: End(today, nextWholeHour(now, home)),
        )
    }
    // No end, by default. A bounded change is the exception and asks for its
    // own day.
    var until by remember { mutableStateOf(initialUntil?.let { End(it.date, it.time) }) }

    // Which picker is open. Null means none.
    var picking by remember { mutableStateOf<Picking?>(null) }
    // The change awaiting confirmation in the remove sheet. Null keeps the sheet closed.
    var removing by remember { mutableStateOf<UserTimeZonePeriod?>(null) }
    val toast = rememberInlineToastState()

    // Changes that have not ended yet, soonest first; each row opens the
    // remove sheet.
    val scheduled = state.userTimeZonePeriods.scheduledAfter(now)

    // From is read on the home clock, Until on the new zone's clock.
    val start = from.instantIn(home)
    // Because the two ends are read on different clocks, the same wall times can give different
    // real lengths. E.g. From 09:00 at home +01:00 and Until 09:00 a day later at +05:30 is 19.5
    // hours, not 24.
    val end = zone?.let { z -> until?.instantIn(TimeZone.of(z)) }

    // What currently blocks Schedule. The button stays enabled, and a press
    // says what it still needs instead.
    val blockedBy: String? = when {
        zone == null -> "Choose a time zone first."
        // The <= also rejects an Until equal to From, so a zero-length change never reaches
        // Schedule. end is null whenever zone or until is null, and the zone case is caught on the
        // line above.
        until != null && end != null && end <= start -> "Until has to be after From."
        else -> scheduled.firstOrNull { it.overlaps(start, end) }
            ?.let { "This overlaps your change to ${it.zone}. Remove that one first." }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))

        Text(
            "Change Time Zone",
            modifier = Modifier.fillMaxWidth(),
            color = colors.text,
            fontSize = 38.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
            textAlign = TextAlign.Center,
        )
        Text(
            "Your calendar follows another time zone from a time you choose, and can come back to ${zoneCity(home.id)}'s.",
            modifier = Modifier.padding(top = 8.dp, bottom = 22.dp),
            color = colors.muted, fontFamily = inter, fontSize = 12.sp, lineHeight = 18.sp,
        )

        // THE ZONE. The time difference under it tells you whether you picked
        // the place you meant before you pick a single date.
        ValueRow(
            label = "TIME ZONE",
            value = zone ?: "Choose",
            onClick = { picking = Picking.Zone },
            valueColor = if (zone == null) colors.faint else colors.accent,
        )
        Helper(
            zone?.let { z ->
                val lead = (TimeZone.of(z).offsetAt(start).totalSeconds - home.offsetAt(start).totalSeconds) / 60
                aheadOf(lead, zoneCity(home.id)).replaceFirstChar { it.uppercase() } +
                    ". Events in these days keep their times, on ${zoneCity(z)}'s clock."
            } ?: "Pick where you will be.",
            Modifier.padding(start = 4.dp, top = 4.dp, bottom = 20.dp),
        )

        // FROM. Stated in home time.
        EndRow(
            label = "FROM",
            end = from,
            uses12Hour = uses12Hour,
            onDate = { picking = Picking.FromDate },
            onTime = { from = from.copy(time = it) },
        )
        Helper("${zoneCity(home.id)} time", Modifier.padding(start = EndLabelWidth + 10.dp, top = 5.dp))

        Spacer(Modifier.height(16.dp))

        // UNTIL. A second row only when asked for: bounding a change is the
        // rare case.
        val untilAt = until
        if (untilAt == null) {
            Row(
                Modifier.height(36.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EndLabel("UNTIL", trailingGap = false)
                // The default Until is one day after From at the same wall time. It is read on the
                // new zone's clock, so it does not always fall exactly 24 hours later.
                AddDescriptionLink({ until = End(from.date.plus(DatePeriod(days = 1)), from.time) }, "Add an End")
            }
            Helper(
                zone?.let { "No end: you stay on ${zoneCity(it)} time until you change it again." }
                    ?: "Leave it off to stay until you change it again.",
                Modifier.padding(start = EndLabelWidth + 10.dp),
            )
        } else {
            EndRow(
                label = "UNTIL",
                end = untilAt,
                uses12Hour = uses12Hour,
                onDate = { picking = Picking.UntilDate },
                onTime = { until = untilAt.copy(time = it) },
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = EndLabelWidth + 10.dp, top = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Helper(zone?.let { "${zoneCity(it)} time" } ?: "The new zone's time", Modifier.weight(1f))
                // An action, so it gets accent text rather than a filled box.
                val close = remember { MutableInteractionSource() }
                // The remembered interaction source keeps the same instance across recompositions
                // of this row.
                Text("Clear", Modifier.clickable(close, null) { until = null }, color = colors.accent,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
            }
        }

        Spacer(Modifier.height(22.dp))

        InlineToast(toast)

        // THE ONLY ACTION. Always enabled: while something blocks it, a press
        // shows what is still needed, and the lowered alpha marks it.
        Button(
            onClick = {
                if (blockedBy != null) toast.show(blockedBy) else {
                    // A fresh random id per change. Removal goes by this id, so two changes with
                    // the same zone and times stay distinct.
                    val id = Uuid.random().toString()
                    state.scheduleZoneChange(
                        UserTimeZonePeriod(id, zone!!, start, end),
                    )
                    // No toast: the row appearing under SCHEDULED is the
                    // confirmation.
                    zone = null
                    until = null
                    // Reset uses the frozen now, not the time of the press. After a long stay on
                    // the screen, the new default From can lie behind the real clock.
                    from = End(today, nextWholeHour(now, home))
                }
            },
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .alpha(if (blockedBy != null) 0.45f else 1f),
            shape = RoundedCornerShape(8.dp),
            // The page's accent colour, not the scheme's own.
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.accent,
            ),
        ) {
            Text("Schedule Change", color = LocalCalendarColors.current.onAccent, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = inter)
        }

        // WHAT IS STILL TO COME, and the only place a change can be removed.
        if (scheduled.isNotEmpty()) {
            Text("SCHEDULED", color = colors.muted, fontFamily = inter, fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp, top = 26.dp, bottom = 6.dp))
            SettingsListSection {
                // Rows keep the soonest-start-first order from scheduledAfter.
                scheduled.forEach { change ->
                    SettingsListRow(
                        label = change.zone,
                        inter = inter,
                        detail = change.describe(home, uses12Hour),
                        onClick = { removing = change },
                    )
                }
            }
        }

        Spacer(Modifier.height(120.dp))
    }

    // Only one picker is open at a time. Each confirm or dismiss sets picking back to null.
    when (picking) {
        Picking.Zone -> TimeZoneSheet(
            home,
            zone?.let { TimeZone.of(it) } ?: home,
            start,
            uses12Hour,
            { picking = null },
            { zone = it.zoneId; picking = null },
        )
        Picking.FromDate -> SingleDatePicker(
            from.date, colors.accent, today,
            { picking = null }, { from = from.copy(date = it); picking = null },
        )
        Picking.UntilDate -> SingleDatePicker(
            until?.date ?: from.date, colors.accent, today,
            { picking = null },
            { d -> until = until?.copy(date = d) ?: End(d, from.time); picking = null },
        )
        null -> Unit
    }

    // Removal confirms first, naming the change and what stays true after it.
    removing?.let { change ->
        RemoveChangeSheet(
            period = change,
            home = home,
            uses12Hour = uses12Hour,
            onDismiss = { removing = null },
            onRemove = {
                state.removeZoneChange(change.id)
                // No toast: the row leaving SCHEDULED is the confirmation.
                removing = null
            },
        )
    }
}

// A date and a time, treated as ONE field: two boxes, each opening its own
// picker.
@Composable
private fun EndRow(label: String, end: End, uses12Hour: Boolean, onDate: () -> Unit, onTime: (LocalTime) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(EndRowHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        EndLabel(label, trailingGap = false)
        val dateSource = remember { MutableInteractionSource() }
        DateBox(
            "DATE",
            end.date,
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .anchorsPicker()
                .clickable(dateSource, null, onClick = onDate),
            true,
        )
        TimePickerField(
            time = end.time,
            onTimeChange = { onTime(it.time) },
            modifier = Modifier
                .width(if (uses12Hour) 104.dp else 92.dp)
                .fillMaxHeight(),
            date = end.date,
        )
    }
}

// Small muted explanatory text under a control.
@Composable
private fun Helper(text: String, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Text(text, modifier = modifier, color = colors.muted, fontFamily = inter, fontSize = 12.sp, lineHeight = 16.sp)
}

// The one action a listed change has, as a sheet rather than an inline
// button per row.
@Composable
private fun RemoveChangeSheet(
    period: UserTimeZonePeriod,
    home: TimeZone,
    uses12Hour: Boolean,
    onDismiss: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    AppBottomSheet(onDismiss = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(top = 10.dp, bottom = 24.dp),
        ) {
            // One trailing phrase in the accent colour, so a destructive sheet
            // still reads as a sheet rather than as a warning.
            Text(
                buildAnnotatedString {
                    append("Remove ")
                    withStyle(SpanStyle(color = colors.accent)) { append("This Change?") }
                },
                Modifier.fillMaxWidth(),
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalHeaderFontFamily.current,
                textAlign = TextAlign.Center,
            )
            val inter = LocalBodyFontFamily.current
            Text(
                "${period.zone}, ${period.describe(home, uses12Hour)}. Your calendar stays on ${zoneCity(home.id)}'s time for those days.",
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 18.dp),
                color = colors.muted, fontFamily = inter, fontSize = 13.5.sp,
                textAlign = TextAlign.Center, lineHeight = 21.sp,
            )
            // Two equal-width buttons.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                SheetActionButton("Cancel", onDismiss, true, Modifier.weight(1f))
                SheetActionButton("Remove", onRemove, true, Modifier.weight(1f), destructive = true)
            }
        }
    }
}

private val EndLabelWidth = 52.dp

private val EndRowHeight = 58.dp

// The label column of an end row; with a trailing gap it also covers the
// space before the boxes.
@Composable
private fun EndLabel(
    text: String,
    trailingGap: Boolean = true,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    Text(
        text,
        modifier = Modifier.width(if (trailingGap) EndLabelWidth + 10.dp else EndLabelWidth),
        color = colors.muted,
        fontFamily = inter,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
}

// The wall-clock date and time of this end, read in `zone`.
private fun End.instantIn(zone: TimeZone): Instant = LocalDateTime(date, time).toInstant(zone)

// The next whole hour after `now` on `zone`'s clock, at most 23:00.
private fun nextWholeHour(now: Instant, zone: TimeZone): LocalTime {
    val hour = now.toLocalDateTime(zone).hour
    // E.g. at 14:20 the result is 15:00. The cap keeps the hour inside LocalTime's 0..23, since
    // hour 23 + 1 would be out of range.
    return LocalTime((hour + 1).coerceAtMost(23), 0)
}

// Periods that start after `now` or are still running, soonest start first.
fun List<UserTimeZonePeriod>.scheduledAfter(now: Instant): List<UserTimeZonePeriod> =
    filter { period -> period.start > now || period.end.let { it == null || it > now } }
        .sortedBy { it.start }

// Whether this period shares any instant with [start, end); a null end is
// open-ended on either side.
fun UserTimeZonePeriod.overlaps(start: Instant, end: Instant?): Boolean =
    (end == null || this.start < end) && this.end.let { it == null || start < it }

// The start on the home clock, and the end on the period's own zone clock.
private fun UserTimeZonePeriod.describe(home: TimeZone, uses12Hour: Boolean): String {
    val from = moment(start, home, uses12Hour)
    // An open-ended period returns early, so the zone's clock is only read for a real end.
    val end = end ?: return "From $from. No end"
    return "$from until ${moment(end, TimeZone.of(zone), uses12Hour)}"
}

// e.g. "Mon 3 Feb 2025, 09:00 am", read on `zone`'s clock.
private fun moment(at: Instant, zone: TimeZone, uses12Hour: Boolean): String {
    val local = at.toLocalDateTime(zone)
    // E.g. MONDAY becomes "Mon"; the month follows the same rule, FEBRUARY to "Feb".
    val day = local.dayOfWeek.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
    val month = local.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }
    val time = local.time.formatClockDigits(uses12Hour) +
        (local.time.periodSuffixOrNull(uses12Hour)?.let { " $it" } ?: "")
    return "$day ${local.dayOfMonth} $month ${local.year}, $time"
}
