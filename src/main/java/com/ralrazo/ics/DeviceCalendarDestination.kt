package com.ralrazo.ics

/** Where a device-calendar save goes: this device only, or the whole calendar. */
enum class DeviceCalendarDestination {
    ThisDeviceOnly,
    WholeCalendar,
}
