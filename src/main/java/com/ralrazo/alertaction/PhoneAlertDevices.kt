/*
 * Builds the alarm destinations with this phone always first, followed by the linked desktops
 * sorted by name. The desktops come from the active co-devices in the own-devices store, matched
 * against reported device info. Any failure while gathering them leaves the phone as the only
 * entry.
 */
package com.ralrazo.alertaction

import com.ralrazo.sharing.isLinkedDevice
import com.ralrazo.sharing.linkedDevicesAvailable
import com.ralrazo.sharing.reportedDevices
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.sharing.sync.DeviceIds
import com.ralrazo.sharing.thisPhone
import com.ralrazo.ui.screens.linkeddevices.LinkedDevicesState
import org.layeredencryption.platformCryptoProvider

/**
 * The shipped source: this phone, plus each linked desktop the shared calendar knows about.
 * The linked desktops are listed only when this device is not itself a linked one.
 */
object PhoneAlertDevices : AlertDeviceSource {

    override suspend fun devices(): List<AlertDevice> {
        // A blank phone name falls back to "Phone".
        val name = thisPhone().first
        val here = AlertDevice(
            key = "phone",
            name = name.ifBlank { "Phone" },
            detail = if (isLinkedDevice()) "Your phone" else "This phone",
            isPhone = true,
        )
        if (!linkedDevicesAvailable || isLinkedDevice()) return listOf(here)
        // runCatching turns any exception from the store or the lookups into an empty list, so the
        // phone entry survives.
        return listOf(here) + runCatching { linkedMacs() }.getOrDefault(emptyList())
    }

    private suspend fun linkedMacs(): List<AlertDevice> {
        val store = SharingStores.ownDevices(platformCryptoProvider())
        val active = store.activeCoDevices()
        // With no active co-devices, names and reports are never fetched.
        if (active.isEmpty()) return emptyList()
        val names = store.memberNames()
        val reported = reportedDevices()
        return active.mapNotNull { hex ->
            val id = DeviceIds.fromPublicKeyHex(hex)
            val info = reported[id]?.info
            // A co-device with no report, or one whose kind is not "desktop", is dropped.
            if (info?.kind != "desktop") return@mapNotNull null
            AlertDevice(
                key = id,
                name = LinkedDevicesState.displayName(names[hex], info),
                detail = "Linked · rings with the app closed",
                isPhone = false,
            )
        }.sortedBy { it.name }
    }
}
