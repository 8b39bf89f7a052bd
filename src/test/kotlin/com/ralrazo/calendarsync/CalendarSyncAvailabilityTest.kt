/*
 * Checks which Tier unlocks connecting calendars and two-way sync by setting
 * EntitlementsConfiguration.currentTier to each tier in turn. The provider captured when the test
 * is constructed is put back afterwards.
 */
package com.ralrazo.calendarsync

import com.ralrazo.entitlements.EntitlementsConfiguration
import com.ralrazo.entitlements.Tier
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

class CalendarSyncAvailabilityTest {

    /**
     * This is captured at construction so restoreTier can put the global tier back for the other
     * tests.
     */
    private val installed = EntitlementsConfiguration.currentTier

    @AfterTest
    fun restoreTier() {
        EntitlementsConfiguration.currentTier = installed
    }

    @Test
    fun theTierDecidesConnectingAndTwoWaySync() {
        // associateWith sets the global tier before each pair of checks, so each result reflects
        // only that tier.
        val unlocked = Tier.entries.associateWith { tier ->
            EntitlementsConfiguration.currentTier = { tier }
            calendarSyncIsUnlocked() to twoWaySyncIsUnlocked()
        }

        assertEquals(
            mapOf(
                Tier.Free to (false to false),
                Tier.Duo to (true to false),
                Tier.Family to (true to true),
                Tier.Os to (true to true),
            ),
            unlocked,
        )
    }
}
