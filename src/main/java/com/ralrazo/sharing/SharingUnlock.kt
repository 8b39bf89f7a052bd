package com.ralrazo.sharing

import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Feature

/** Whether this install's tier lets it start a shared calendar. */
fun sharingIsUnlocked(): Boolean = Entitlements.installed().allows(Feature.CalendarSharing)

/** Whether this install's tier lets it link a browser to the calendar. */
fun devicesCanBeLinked(): Boolean = Entitlements.installed().allows(Feature.LinkedDevices)
