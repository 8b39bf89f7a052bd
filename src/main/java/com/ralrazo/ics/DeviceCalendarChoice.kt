package com.ralrazo.ics

/**
 * What a host supplies to show a device-calendar destination choice. The current
 * destination is read and changed through callbacks, so every reader sees the
 * live value.
 */
class DeviceCalendarChoice(
    val label: String,
    val detail: String,
    val thisDeviceName: String,
    val destination: () -> DeviceCalendarDestination,
    val onDestinationChange: (DeviceCalendarDestination) -> Unit,
)
