package com.ralrazo.sharing

/**
 * The groups a device can share in: other people, or this user's own devices.
 */
enum class SharingGroup(
    /** The name shown to the user. */
    val label: String,
    /** The key that identifies the group; empty for [People]. */
    val key: String,
    /** The name of the preferences holding the group's snapshot. */
    val snapshotPreferences: String,
) {
    /**
     * Changing snapshotPreferences points the group at another preferences file, leaving an
     * existing snapshot behind.
     */
    People(
        label = "people",
        key = "",
        snapshotPreferences = "calendite_people_snapshot",
    ),
    OwnDevices(
        label = "own devices",
        key = "own_devices",
        snapshotPreferences = "calendite_co_device_snapshot",
    ),
}
