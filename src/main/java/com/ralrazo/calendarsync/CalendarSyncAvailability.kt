package com.ralrazo.calendarsync

import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Feature

/**
 * Whether connected-calendar sync is unlocked on this install, per the installed entitlements.
 */
public fun calendarSyncIsUnlocked(): Boolean =
    Entitlements.installed().allows(Feature.ConnectedCalendarSync)

/**
 * Whether full two-way sync is unlocked on this install, per the installed entitlements.
 */
public fun twoWaySyncIsUnlocked(): Boolean =
    Entitlements.installed().allows(Feature.TwoWaySync)
