package com.ralrazo.background

/**
 * When syncing happens: how often, and between which hours of the day.
 */
data class BackgroundSyncSetting(
    val frequency: SyncFrequency = SyncFrequency.default,
    val hours: SyncHours = SyncHours.default,
) {
    /** The minutes of day at which a sync is due, first to last. */
    fun syncTimes(): List<Int> =
        if (!frequency.runsInBackground) {
            emptyList()
        } else {
            (hours.from..hours.until step frequency.minutes).toList()
        }

    /**
     * The next sync: its offset in days, and what time of day it happens at.
     * Tomorrow's first when today's are done.
     */
    fun nextSync(nowMinuteOfDay: Int): SyncSlot? {
        // The times ascend and both ends are inclusive, so 480 to 1080 every 300 minutes gives
        // 480, 780, 1080.
        val times = syncTimes()
        if (times.isEmpty()) return null
        // The comparison is strictly later, so a sync due exactly now counts as done and at 780
        // the next is 1080.
        val laterToday = times.firstOrNull { it > nowMinuteOfDay }
        return if (laterToday != null) {
            // 1440 appears when the range reaches 24:00.
            if (laterToday == MINUTES_PER_DAY) {
                // 24:00 is midnight tomorrow.
                SyncSlot(1, 0)
            } else {
                SyncSlot(0, laterToday)
            }
        } else {
            SyncSlot(1, times.first())
        }
    }

    /**
     * Whether this frequency may be applied, which depends on whether battery
     * optimisation is off when the frequency needs it.
     */
    fun mayBeChosen(batteryOptimisationOff: Boolean): Boolean =
        batteryOptimisationOff || !frequency.needsBatteryOptimisationOff

    /** The frequency to actually run: the chosen one if allowed, hourly until it is. */
    fun scheduled(batteryOptimisationOff: Boolean): BackgroundSyncSetting =
        if (mayBeChosen(batteryOptimisationOff)) {
            this
        } else {
            // Only the frequency changes, and the chosen hours are kept.
            copy(frequency = SyncFrequency.everyHour)
        }

    fun encode(): String = "${frequency.minutes}|${hours.from}|${hours.until}"

    companion object {
        val default = BackgroundSyncSetting()

        fun decode(stored: String?): BackgroundSyncSetting {
            if (stored == null) return default
            // Non-numeric parts are dropped, so any bad part leaves fewer than three and the
            // default is used.
            val parts = stored.split('|').mapNotNull { it.toIntOrNull() }
            if (parts.size != 3) return default
            // If the stored hours fail, the default hours are used and the stored frequency is
            // kept.
            val hours = runCatching { SyncHours(parts[1], parts[2]) }.getOrDefault(SyncHours.default)
            return BackgroundSyncSetting(SyncFrequency.ofMinutes(parts[0]), hours)
        }
    }
}
