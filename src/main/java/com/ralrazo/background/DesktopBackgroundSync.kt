package com.ralrazo.background

import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * The desktop [BackgroundSyncPlatform]: while the app runs, syncs at the times [setting] gives,
 * through [runSync] (which returns how many changes the sync brought), and keeps the last run in
 * [recordFile]. The desktop has no battery optimisation, so every frequency may be chosen and
 * there are no battery settings to open.
 */
class DesktopBackgroundSync(
    private val scope: CoroutineScope,
    private val setting: () -> BackgroundSyncSetting,
    private val runSync: suspend () -> Int,
    private val notesShared: suspend () -> Boolean,
    private val invitesHeld: suspend () -> Boolean,
    private val recordFile: File,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) : BackgroundSyncPlatform {

    private var schedule: Job? = null

    override val batteryOptimisationOff: Boolean = true

    override val lastSync: BackgroundSyncRecord?
        get() = BackgroundSyncRecord.decode(recordFile.takeIf { it.isFile }?.readText())

    override suspend fun syncNow(): BackgroundSyncRecord {
        val changes = runSync()
        val record = BackgroundSyncRecord(now(), changes)
        recordFile.parentFile?.mkdirs()
        recordFile.writeText(record.encode())
        return record
    }

    override suspend fun sharesNotes(): Boolean = notesShared()

    override suspend fun holdsInvites(): Boolean = invitesHeld()

    override fun openBatteryOptimisationSettings() {}

    /** Plans the syncs again from the saved setting. */
    @Synchronized
    override fun settingChanged() {
        schedule?.cancel()
        schedule = scope.launch {
            while (isActive) {
                val wait = millisUntilNext() ?: return@launch
                delay(wait)
                runCatching { syncNow() }
            }
        }
    }

    /** How long until the next sync is due; null when the setting runs none. */
    fun millisUntilNext(): Long? {
        val at = now()
        val local = kotlin.time.Instant.fromEpochMilliseconds(at).toLocalDateTime(zone())
        val minuteOfDay = local.hour * MINUTES_PER_HOUR + local.minute
        val slot = setting().scheduled(batteryOptimisationOff).nextSync(minuteOfDay) ?: return null
        val minutes = slot.dayOffset * MINUTES_PER_DAY + slot.minuteOfDay - minuteOfDay
        return (minutes * 60_000L - local.second * 1000L - local.nanosecond / 1_000_000).coerceAtLeast(0)
    }
}
