package com.ralrazo.sharing

import com.ralrazo.sharing.sync.ReportedDevice

/**
 * These desktop versions always return false and do nothing.
 */
actual suspend fun unlinkDevice(memberId: String): Boolean = false

actual suspend fun lockDevice(memberId: String): Boolean = false

actual suspend fun noteDeviceUnlocked(memberId: String) {}

actual var linkedDevicesAvailable: Boolean = false
    private set

actual suspend fun reportedDevices(): Map<String, ReportedDevice> = emptyMap()

actual fun thisPhone(): Pair<String, String> = "This Device" to ""

/**
 * Always true on desktop.
 */
actual val isLinkedDevice: Boolean = true
