package com.ralrazo.sharing.webunlock

import org.layeredencryption.CryptoProvider
import org.layeredencryption.WireWriter
import org.layeredencryption.toHex

/**
 * Unlocking a linked browser: each browser gets its own unlock key when it is linked, and later
 * asks for it again with a one-time X25519 key whose commitment the phone scans off its page.
 */
object WebUnlock {
    private const val KEY_SIZE = 32

    /** A fresh unlock key for a browser. */
    fun newKey(provider: CryptoProvider): ByteArray = provider.randomBytes(KEY_SIZE)

    /** [key] sealed for the browser being linked at [rendezvous], under the pairing's [masterKey]. */
    fun sealForLink(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String, key: ByteArray): ByteArray =
        provider.seal(linkKey(provider, masterKey, rendezvous), key, "unlock-key".encodeToByteArray())

    /** Where an unlock session meets on the relay. */
    fun sessionRendezvous(provider: CryptoProvider, sessionId: String): String =
        provider.sha256("web-unlock-session:$sessionId".encodeToByteArray()).toHex()

    /** What the browser's page shows for its one-time key: its hash, in hex. */
    fun commitment(provider: CryptoProvider, oneTimePublicKey: ByteArray): String = provider.sha256(oneTimePublicKey).toHex()

    /**
     * The grant: the unlock [key] sealed to the browser's one-time X25519 key, through a fresh
     * key pair of this side whose public half leads the grant.
     */
    fun sealGrant(provider: CryptoProvider, oneTimePublicKey: ByteArray, sessionId: String, key: ByteArray): ByteArray {
        val ours = provider.x25519KeyPair()
        val shared = provider.x25519(ours.privateKey, oneTimePublicKey)
        val sealed = provider.seal(grantKey(provider, shared, sessionId), key, sessionId.encodeToByteArray())
        return WireWriter().bytes(ours.publicKey).bytes(sealed).done()
    }

    private fun linkKey(provider: CryptoProvider, masterKey: ByteArray, rendezvous: String) =
        provider.hkdf(masterKey, rendezvous.encodeToByteArray(), "web-unlock-link".encodeToByteArray())

    private fun grantKey(provider: CryptoProvider, shared: ByteArray, sessionId: String) =
        provider.hkdf(shared, sessionId.encodeToByteArray(), "web-unlock-grant".encodeToByteArray())
}
