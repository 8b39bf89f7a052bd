package com.ralrazo.ui.screens.linkeddevices

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.sharing.SharingLog
import com.ralrazo.sharing.lockDevice
import com.ralrazo.sharing.reportedDevices
import com.ralrazo.sharing.unlinkDevice
import com.ralrazo.sharing.storage.SharedCalendarStore
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.sync.DeviceInfo
import com.ralrazo.sharing.sync.InstallIds
import com.ralrazo.sharing.sync.ReportedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Clock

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
                lockPending = report?.lockRequestedAtMillis != null,
                isDev = InstallIds.isDeveloperBuild(note?.installId ?: report?.info?.installId),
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
