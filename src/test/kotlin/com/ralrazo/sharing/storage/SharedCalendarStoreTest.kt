/*
 * Tests SharedCalendarStore over a file-backed key-value storage in a temporary directory. Each
 * call to store() builds a fresh store on the same file, so every assertion also shows that the
 * state was written out rather than held in memory. The single test saves a two-member pairing,
 * reads it back, marks the partner as one of this user's own devices, then removes members.
 */
package com.ralrazo.sharing.storage

import com.ralrazo.sharing.storage.sealed.FileKeyValueStorage
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.pairing.ContextId
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHex

class SharedCalendarStoreTest {
    private val provider = platformCryptoProvider()
    private val file = Files.createTempDirectory("store").resolve("people.json").toFile()

    private fun store() = SharedCalendarStore(provider, FileKeyValueStorage(file))

    @Test
    fun `a saved pairing is read back by a fresh store, and removing a member rotates the keys`() {
        // Device keys are created on first request and kept: a later store returns the identical
        // encoding.
        val own = store().deviceKeys()
        val partner = DeviceKeys.generate(provider)
        val keys = EpochKeys.founding(provider.randomBytes(32))
        // The log is founded by this device and then adds the partner. That gives a join order of
        // own key then partner, and own key as the partner's adder.
        val log = MembershipLog.found(provider, own.identity, own.signingKeyPair, provider.randomBytes(32))
            .added(provider, own.signingKeyPair, partner.identity)
        val partnerId = partner.identity.signingPublicKey.toHex()
        // A store with nothing saved yet reports that it is not paired.
        assertFalse(store().isPaired())

        store().savePairing(ContextId.forCalendar(provider, log), keys.masterKey, log, partnerId, "Sam", keys)

        val reread = store()
        assertContentEquals(own.encode(), reread.deviceKeys().encode())
        assertTrue(reread.isPaired())
        assertEquals(listOf(own.identity.signingPublicKey.toHex(), partnerId), reread.joinOrder())
        assertEquals(own.identity.signingPublicKey.toHex(), reread.addedBy(partnerId))
        assertEquals(mapOf(partnerId to "Sam"), reread.memberNames())
        assertTrue(reread.sharesWithAPerson())

        // A linked browser is one of this user's devices, not a person.
        reread.markCoDevice(partnerId)
        assertFalse(store().sharesWithAPerson())
        assertEquals(setOf(partnerId), store().activeCoDevices())

        // Removing this device's own key is refused with false.
        assertFalse(store().removeMember(own.identity.signingPublicKey.toHex()))
        // Removing the partner succeeds and rotates the keys, so a newcomer now gets epoch 1. The
        // partner also leaves the co-device set, and a second removal returns false.
        assertTrue(store().removeMember(partnerId))
        assertEquals(listOf(own.identity.signingPublicKey.toHex()), store().joinOrder())
        assertEquals(1, store().keysForANewcomer()!!.epoch)
        assertEquals(emptySet(), store().activeCoDevices())
        assertFalse(store().removeMember(partnerId))
        assertNull(store().relayRemoval())
    }
}
