package com.ralrazo.ui.calendar

import kotlinx.datetime.LocalDate
import kotlin.math.abs
import com.ralrazo.models.UserTimeZonePeriod
import com.ralrazo.models.ZoneSpec
import com.ralrazo.models.zoneAt
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.FixedOffsetTimeZone
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.offsetAt
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * A clock change that falls on [date].
 */
data class ClockChange(
    val date: LocalDate,
    val atMinute: Int,
    val shiftMinutes: Int,
    /** The zone after the change, if known. */
    val toZone: String? = null,
) {
    /** Clocks are set back rather than forward. */
    val goesBack: Boolean get() = shiftMinutes < 0

    /** Magnitude of the shift, independent of direction. */
    val amount: Int get() = abs(shiftMinutes)
}

/** The zone the clock is read in; defaults to the system zone. */
val LocalClockZone = androidx.compose.runtime.staticCompositionLocalOf<TimeZone> {
  TimeZone.currentSystemDefault()
}

/** Scheduled zone switches by local date; by default there are none. */
val LocalScheduledZoneChange =
  androidx.compose.runtime.staticCompositionLocalOf<(LocalDate) -> ClockChange?> { { null } }

/**
 * The clock change (DST shift) happening on [date] in [zone], or null if the offset is constant
 * across the day. Memoised per (date, zone id), including days without a change.
 */
fun clockChangeOn(date: LocalDate, zone: TimeZone): ClockChange? {
  val key = date to zone.id
  // A plain lookup can't tell a missing key from a cached null, so the key check lets days without
  // a change be cached too.
  return if (key in clockChangeCache) clockChangeCache[key] else computeClockChangeOn(date, zone).also {
    clockChangeCache[key] = it
  }
}

private val clockChangeCache = mutableMapOf<Pair<LocalDate, String>, ClockChange?>()

private fun computeClockChangeOn(date: LocalDate, zone: TimeZone): ClockChange? {
  val start = date.atStartOfDayIn(zone)
  val end = date.plus(DatePeriod(days = 1)).atStartOfDayIn(zone)
  val offsetBefore = zone.offsetAt(start)
  val offsetAfter = zone.offsetAt(end)
  // Only the two midnights are compared, so a day whose changes cancel out reads as having none.
  if (offsetBefore == offsetAfter) return null
  // Binary search narrows the transition to a one-minute window — enough to read the moment off
  // the wall clock.
  var lo = start
  var hi = end
  // lo always has the old offset and hi the new one, so hi ends at most one minute past the
  // switch.
  while (hi - lo > 1.minutes) {
    // The midpoint is rounded down to whole minutes from the day's start.
    val mid = lo + ((hi - lo).inWholeMinutes / 2).minutes
    if (zone.offsetAt(mid) == offsetBefore) lo = mid else hi = mid
  }
  // The switch is read on the old clock. For example, going from +00:00 to +01:00 at 01:00 UTC
  // gives 01:00, so atMinute is 60.
  val wallClock = hi.toLocalDateTime(FixedOffsetTimeZone(offsetBefore))
  // A change that lands on the next day's wall clock is placed at the end of this day.
  val atMinute = if (wallClock.date == date) wallClock.hour * 60 + wallClock.minute else 1440
  // A positive value means clocks go forward. For example, going from +01:00 to +00:00 gives -60.
  return ClockChange(date, atMinute, (offsetAfter.totalSeconds - offsetBefore.totalSeconds) / 60)
}

/**
 * The clock change at [at] when the zone switches from [before] to [after], or null if the offset
 * stays the same. The target zone's code is kept only when the two specs differ.
 */
fun transitionBetween(before: ZoneSpec, after: ZoneSpec, at: Instant): ClockChange? {
  // Sample just before the switch for the old offset.
  val offsetBefore = before.offsetAt(at - 1.minutes)
  val offsetAfter = after.offsetAt(at)
  if (offsetBefore == offsetAfter) return null
  // The switch moment is shown as the clock read it before switching.
  val wallClock = at.toLocalDateTime(FixedOffsetTimeZone(offsetBefore))
  return ClockChange(
    date = wallClock.date,
    atMinute = wallClock.hour * 60 + wallClock.minute,
    shiftMinutes = (offsetAfter.totalSeconds - offsetBefore.totalSeconds) / 60,
    toZone = if (before != after) after.code else null,
  )
}

/** The zone switches baked into a set of regional periods, keyed by the local date they happen on. */
fun zoneChangesOn(periods: List<UserTimeZonePeriod>): (LocalDate) -> ClockChange? {
  // Every period boundary is a candidate switch instant, and open ends are dropped.
  val byDate = periods.flatMap { listOfNotNull(it.start, it.end) }.distinct().sorted().mapNotNull { at ->
    val before = zoneAt(periods, at - 1.minutes)
    val after = zoneAt(periods, at)
    // Boundaries where either side has no zone, or the zone doesn't change, are skipped.
    if (before == null || after == null || before == after) {
      null
    } else {
      transitionBetween(ZoneSpec.Iana(before), ZoneSpec.Iana(after), at)
    }
  }.groupBy { it.date }
  // When several switches fall on one date, the earliest one wins.
  return { date -> byDate[date]?.firstOrNull() }
}

/** The hour before a one-hour fall-back, which the clock passes through twice. */
val ClockChange.repeatedHour: Int?
  get() = if (goesBack && amount == 60) atMinute / 60 - 1 else null

/** The minutes of day the clock passes through twice when it goes back. */
val ClockChange.repeatedWindow: IntRange?
  get() = if (goesBack) (atMinute - amount) until atMinute else null

/** The minutes of day the clock skips when it goes forward. */
val ClockChange.missingWindow: IntRange?
  get() = if (shiftMinutes > 0) atMinute until (atMinute + amount) else null

/** "An Hour" / "Half An Hour" — the amount in words. */
private fun ClockChange.amountWords(): String = when (amount) {
  60 -> "An Hour"
  30 -> "Half An Hour"
  else -> if (amount % 60 == 0) "${amount / 60} Hours" else "$amount Minutes"
}

/** The label drawn on the clock-change line. */
fun ClockChange.lineLabel(): String = toZone?.let { "Timezone Change To $it" }
  ?: "Clocks Go ${if (goesBack) "Back" else "Forward"} ${amountWords()}"

/**
 * The minutes at which lines are drawn: every hour 00–24 that isn't moved, placed on the timeline,
 * plus the change itself and the second pass of any repeated hours, within the timeline's length.
 */
fun ClockTimeline.hourLines(change: ClockChange?): List<Int> {
  val moved = (0..24).map { it * 60 }.filterNot { isMoved(it) }.map { startOf(it) } + listOfNotNull(change?.atMinute)
  val second = change?.let { it.secondPassHours() }.orEmpty().map { it.second }
  // Moved hours can coincide with the change minute, and hours past the timeline's length are
  // dropped.
  return (moved + second).filter { it <= lengthMinutes }.distinct().sorted()
}

/**
 * Each whole hour inside the repeated window (past its first minute), paired with the minute where
 * its second pass falls.
 */
fun ClockChange.secondPassHours(): List<Pair<Int, Int>> {
  val band = repeatedWindow ?: return emptyList()
  // For example, atMinute 180 and amount 120 give the window 60..179. Its only whole hour past the
  // first minute is 120, paired with 180 + 60 = 240.
  return band
    .filter { it % 60 == 0 && it > band.first }
    .map { it to atMinute + (it - band.first) }
}

/** A label on the repeated band so the user reads the passes apart. */
fun repeatedHourPassName(isFirstPass: Boolean): String = if (isFirstPass) "BST" else "GMT"

/** The zone's offsets at the start of the day and of the next day, for a change with a repeated hour. */
fun ClockChange.passOffsets(zone: TimeZone): Pair<String, String>? {
  // Offsets are only given when repeatedHour is set.
  repeatedHour ?: return null
  val beforeOffset = zone.offsetAt(date.atStartOfDayIn(zone))
  val afterOffset = zone.offsetAt(date.plus(DatePeriod(days = 1)).atStartOfDayIn(zone))
  return beforeOffset.asOriginalTimeZone() to afterOffset.asOriginalTimeZone()
}

/** An offset rendered as a timezone label ("UTC+00:00", "UTC+01:00") for the repeated-hour header. */
fun kotlinx.datetime.UtcOffset.asOriginalTimeZone(): String {
  // For example, an offset of -5:30 gives -330 minutes and "UTC-05:30".
  val totalMinutes = totalSeconds / 60
  val sign = if (totalMinutes < 0) "-" else "+"
  val abs = kotlin.math.abs(totalMinutes)
  val hours = abs / 60
  val minutes = abs % 60
  return "UTC$sign${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}"
}

/** "HH:mm" for a minute-of-day. */
fun clockText(minute: Int): String {
  // Keeps negative and overflowing minutes in range, so -30 gives "23:30" and 1440 gives "00:00".
  val m = ((minute % 1440) + 1440) % 1440
  return "${(m / 60).toString().padStart(2, '0')}:${(m % 60).toString().padStart(2, '0')}"
}

/** Half-hour marks in every gap between consecutive lines that is at least an hour wide. */
fun halfHourLines(lines: List<Int>): List<Int> = lines.zipWithNext()
  .filter { (a, b) -> b - a >= 60 }
  .map { (a, _) -> a + 30 }
