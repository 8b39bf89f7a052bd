package com.ralrazo.ui.screens.linkeddevices

import com.ralrazo.sharing.reportedDevices
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds

import kotlin.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// ---------------------------------------------------------------------------
// Wording
//
// Takes an explicit "now" so the clock can be pinned.
// ---------------------------------------------------------------------------

private const val MINUTE = 60_000L

private const val HOUR = 60 * MINUTE

private const val DAY = 24 * HOUR

/** The window within which a heartbeat counts as "active now": 15 minutes. */
internal const val ACTIVE_NOW_MILLIS: Long = 15 * MINUTE

/** 30 days. */
internal const val STALE_MILLIS: Long = 30 * DAY

/** Relative wording for a device's last heartbeat. */
fun seenText(lastSeenMillis: Long?, nowMillis: Long): String {
  if (lastSeenMillis == null) return "Not opened yet"
  val elapsed = nowMillis - lastSeenMillis
  // A heartbeat later than now gives a negative elapsed time and also reads as active.
  if (elapsed < ACTIVE_NOW_MILLIS) return "Active now"
  // Only 15 to 59 minutes reach here, so the plural always fits; 20 minutes gives "Last seen 20
  // minutes ago".
  if (elapsed < HOUR) return "Last seen ${elapsed / MINUTE} minutes ago"
  if (elapsed < DAY) {
    val hours = elapsed / HOUR
    return "Last seen $hours hour${if (hours == 1L) "" else "s"} ago"
  }
  // Counts 24 to 48 elapsed hours, not calendar days; dayText compares local dates instead.
  if (elapsed < 2 * DAY) return "Last seen yesterday"
  return "Last seen ${elapsed / DAY} days ago"
}

/** Whether a device is "active now" (a fresh heartbeat). */
fun isActiveNow(lastSeenMillis: Long?, nowMillis: Long): Boolean =
  lastSeenMillis != null && nowMillis - lastSeenMillis < ACTIVE_NOW_MILLIS

private fun local(millis: Long) =
  Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault())

private fun two(n: Int) = n.toString().padStart(2, '0')

/** 24-hour local clock time. */
fun clockText(millis: Long): String {
  val time = local(millis)
  return "${two(time.hour)}:${two(time.minute)}"
}

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

/** Day, month abbreviation and year in local time. */
fun dateText(millis: Long): String {
  val time = local(millis)
  // Month ordinals run 0 to 11, matching the list order from January.
  return "${time.day} ${MONTHS[time.month.ordinal]} ${time.year}"
}

/** "Today", "Yesterday", or the day and month abbreviation. */
fun dayText(millis: Long, nowMillis: Long): String {
  val day = local(millis).date
  val today = local(nowMillis).date
  // Local calendar dates, so 23:50 yesterday to 00:10 today is one day ago.
  val daysAgo = today.toEpochDays() - day.toEpochDays()
  if (daysAgo == 0L) return "Today"
  if (daysAgo == 1L) return "Yesterday"
  return "${day.day} ${MONTHS[day.month.ordinal]}"
}

/**
 * One line: how many co-devices there are, and which of them is active right now.
 */
suspend fun linkedDevicesSummary(store: SharedCalendarStore, nowMillis: Long): String = withContext(Dispatchers.Default) {
  // A failing store read counts as no co-devices.
  val codevs = runCatching { store.activeCoDevices() }.getOrDefault(emptySet())
  if (codevs.isEmpty()) return@withContext "Use your calendar in a browser"

  val count = "${codevs.size} device${if (codevs.size == 1) "" else "s"}"
  val reported = runCatching { reportedDevices() }.getOrDefault(emptyMap())
  val names = store.memberNames()
  val active =
    codevs.firstOrNull { pub ->
      isActiveNow(reported[DeviceIds.fromPublicKeyHex(pub)]?.seenAtMillis, nowMillis)
    }
      ?: return@withContext count

  val reportedDevice = reported[DeviceIds.fromPublicKeyHex(active)]
  val name = LinkedDevicesState.displayName(names[active], reportedDevice?.info)
  "$count · $name active now"
}
