package com.ralrazo.ui.screens.linkeddevices

import com.ralrazo.sharing.reportedDevices
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.lockDevice
import com.ralrazo.sharing.unlinkDevice
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.InstallIds
import com.ralrazo.sharing.sync.ReportedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Clock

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

class LinkedDevicesState(
    private val store: SharedCalendarStore,
    private val scope: CoroutineScope,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val reported: suspend () -> Map<String, ReportedDevice> = { reportedDevices() },
) {
    var devices: List<LinkedDevice> by mutableStateOf(emptyList())
        private set
    // Starts true and is cleared only after the first load finishes. It is never set back to true.
    var loading: Boolean by mutableStateOf(true)
        private set

    /** Member id of the device being unlinked, or null. */
    var unlinking: String? by mutableStateOf(null)
        private set

    fun nowMillis(): Long = now()

    /** Reloads the list off the main thread. */
    fun refresh() {
        scope.launch {
            devices = withContext(Dispatchers.Default) { read() }
            loading = false
        }
    }

    private suspend fun read(): List<LinkedDevice> {
        val names = store.memberNames()
        val notes = store.linkedDeviceNotes()
        val senders = store.activeCoDevices()
        // Nothing linked: no reports to ask for.
        val reports = if (senders.isEmpty()) {
            emptyMap()
        } else {
            // If fetching reports fails, the list still loads from local data, just without device
            // info, last-seen reports or pending locks.
            runCatching { reported() }.getOrDefault(emptyMap())
        }

        // Reports are keyed by the id derived from the sender's public key, while names and notes
        // are keyed by the sender id itself.
        return senders.map { senderId ->
            val report = reports[DeviceIds.fromPublicKeyHex(senderId)]
            val note = notes[senderId]
            LinkedDevice(
                memberId = senderId,
                name = displayName(names[senderId], report?.info),
                info = report?.info,
                // The newer of the device's own report and the first unlock on record.
                lastSeenMillis = listOfNotNull(
                    report?.seenAtMillis,
                    note?.unlocks?.firstOrNull(),
                ).maxOrNull(),
                linkedAtMillis = note?.linkedAtMillis,
                unlocks = note?.unlocks ?: emptyList(),
                lockRequested = report?.lockRequestedAtMillis != null,
                developerBuild = InstallIds.isDeveloperBuild(note?.installId ?: report?.info?.installId),
            )
        }.sortedWith(compareByDescending<LinkedDevice> { it.lastSeenMillis ?: 0L }.thenBy { it.name })
    }

    fun rename(device: LinkedDevice, name: String) {
        // A blank name is stored as DEFAULT_NAME, which displayName treats as unchosen. The row
        // then shows the reported browser and system again.
        val cleaned = name.trim().ifEmpty { DEFAULT_NAME }

        store.setMemberName(device.memberId, cleaned)
        refresh()
    }

    fun lock(device: LinkedDevice) {
        scope.launch {
            // A throw is logged and treated like false, so the list is not refreshed.
            if (runCatching { lockDevice(device.memberId) }
                    .onFailure { SharingLog.e("Lock Now failed", it) }
                    .getOrDefault(false)) {
                refresh()
            }
        }
    }

    fun unlink(device: LinkedDevice, then: () -> Unit) {
        unlinking = device.memberId

        scope.launch {
            if (runCatching { unlinkDevice(device.memberId) }
                    .onFailure { SharingLog.e("Unlinking ${device.name} failed", it) }
                    .getOrDefault(false)) {
                // Drop the row right away; refresh() reloads the rest.
                devices = devices.filterNot { it.memberId == device.memberId }
            }
            // This runs whether or not the unlink succeeded, so the spinner always clears and
            // `then` always runs.
            unlinking = null
            refresh()
            then()
        }
    }

    companion object {
        /**
         * The name a row shows: the one the user chose; failing that, the browser and system the
         * device itself reported. [DEFAULT_NAME] counts as unchosen.
         */
        fun displayName(given: String?, info: DeviceInfo?): String {
            if (given != null && given != DEFAULT_NAME && given.isNotBlank()) return given
            val browser = info?.browser
            val system = info?.system
            // For example, browser "X" and system "Y" give "X on Y", a browser alone gives "X",
            // and no browser gives "Browser".
            return if (browser != null && system != null) "$browser on $system" else browser ?: "Browser"
        }

        /** What an unlabelled seat is called. */
        const val DEFAULT_NAME = "Web browser"
    }
}
