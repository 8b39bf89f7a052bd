/*
 * Linked-device controls that act on nothing: unlink and lock report false, no devices are
 * reported, and this device is named "This Device" and counts as linked.
 */
package com.ralrazo.sharing

import com.ralrazo.sharing.sync.ReportedDevice

suspend fun unlinkDevice(memberId: String): Boolean = false

suspend fun lockDevice(memberId: String): Boolean = false

suspend fun noteDeviceUnlocked(memberId: String) {}

var linkedDevicesAvailable: Boolean = false
    private set

suspend fun reportedDevices(): Map<String, ReportedDevice> = emptyMap()

fun thisPhone(): Pair<String, String> = "This Device" to ""

fun isLinkedDevice(): Boolean = true
