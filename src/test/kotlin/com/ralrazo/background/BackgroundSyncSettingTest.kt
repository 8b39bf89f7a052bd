/*
 * Tests BackgroundSyncSetting: its sync times, the next slot given as a day offset and a minute of
 * day, its encode and decode round trip with fallbacks, and how frequent syncs are slowed while
 * battery optimisation is on.
 */
package com.ralrazo.background

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class BackgroundSyncSettingTest {
    /**
     * Syncs every 240 minutes between minute 480 and minute 1080, which gives slots at 480, 720
     * and 960, since the next one, 1200, is outside the window.
     */
    private val everyFourHours = BackgroundSyncSetting(SyncFrequency(240), SyncHours(480, 1080))

    @Test
    fun nextSyncIsLaterTodayOrTomorrowsFirst() {
        assertEquals(listOf(480, 720, 960), everyFourHours.syncTimes())
        // At exactly 720 the next slot is 960 today, so a slot equal to the current minute is not
        // chosen.
        assertEquals(SyncSlot(0, 960), everyFourHours.nextSync(720))
        // After the last slot of the day, the next one is tomorrow's first.
        assertEquals(SyncSlot(1, 480), everyFourHours.nextSync(960))
        // A window reaching 24:00 syncs at midnight, which is tomorrow.
        assertEquals(SyncSlot(1, 0), BackgroundSyncSetting(SyncFrequency(720), SyncHours(0, 1440)).nextSync(800))
        assertNull(BackgroundSyncSetting(SyncFrequency.OnlyWhenOpened).nextSync(0))
    }

    @Test
    fun storedSettingsDecodeAndFallBack() {
        assertEquals(everyFourHours, BackgroundSyncSetting.decode(everyFourHours.encode()))
        // A non-numeric part makes the whole setting fall back to the default.
        assertEquals(BackgroundSyncSetting.default, BackgroundSyncSetting.decode("15|x|60"))
        // Bad hours keep the stored frequency; an unknown frequency becomes the default one.
        assertEquals(BackgroundSyncSetting(SyncFrequency(240), SyncHours.default), BackgroundSyncSetting.decode("240|900|600"))
        assertEquals(SyncFrequency.default, BackgroundSyncSetting.decode("7|480|1080").frequency)
    }

    @Test
    fun frequentSyncsWaitForBatteryOptimisationOff() {
        val often = BackgroundSyncSetting(SyncFrequency(15))
        // A 15-minute frequency is scheduled hourly while battery optimisation is on, and slower
        // settings are left unchanged.
        assertEquals(SyncFrequency.everyHour, often.scheduled(batteryOptimisationOff = false).frequency)
        assertEquals(often, often.scheduled(batteryOptimisationOff = true))
        assertEquals(everyFourHours, everyFourHours.scheduled(batteryOptimisationOff = false))
    }
}
