package com.ralrazo.entitlements

/** The features a tier unlocks, each with the lowest [Tier] that has it. */
enum class Feature(val minimumTier: Tier) {
    /** Starting a calendar shared with people. */
    CalendarSharing(Tier.Duo),
    /** Sending events to people as invites. */
    EventInvites(Tier.Duo),
    /** Using the calendar in a linked browser. */
    LinkedDevices(Tier.Duo),
    /** Connecting a calendar account and reading its events. */
    ConnectedCalendarSync(Tier.Duo),
    /** Writing events back to a connected calendar. */
    TwoWaySync(Tier.Family),
}
