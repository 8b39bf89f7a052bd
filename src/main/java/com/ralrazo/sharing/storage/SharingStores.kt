package com.ralrazo.sharing.storage

import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.sharing.SharingGroup
import com.ralrazo.sharing.storage.sealed.FileKeyValueStorage
import java.io.File
import org.layeredencryption.CryptoProvider

/** The stores of the two sharing groups, each one file in the app's data folder under `sharing/`. */
object SharingStores {
    /** The calendar shared with people. */
    fun people(provider: CryptoProvider): SharedCalendarStore = of(SharingGroup.People, provider)

    /** The calendar shared with this user's own devices. */
    fun ownDevices(provider: CryptoProvider): SharedCalendarStore = of(SharingGroup.OwnDevices, provider)

    private fun of(group: SharingGroup, provider: CryptoProvider): SharedCalendarStore =
        SharedCalendarStore(provider, FileKeyValueStorage(File(AppDataFolder.folder("sharing"), "${group.name.lowercase()}.json")))
}
