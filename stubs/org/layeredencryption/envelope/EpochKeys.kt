// Stands in for the outside layered-encryption library's envelope keys: a calendar's master key
// and the per-epoch keys derived from it that seal its objects.
package org.layeredencryption.envelope

import org.layeredencryption.CryptoProvider
import org.layeredencryption.SealBroken
import org.layeredencryption.WireReader
import org.layeredencryption.WireWriter

/** A calendar's keys: the master key, and the epoch objects are sealed in now. */
class EpochKeys(val masterKey: ByteArray, val epoch: Int) {

    /** The key objects of [epoch] are sealed with. */
    fun keyFor(provider: CryptoProvider, epoch: Int = this.epoch): ByteArray =
        provider.hkdf(masterKey, "epoch".encodeToByteArray(), "epoch-$epoch".encodeToByteArray())

    /** [plaintext] sealed in the current epoch, the epoch written ahead of it. */
    fun seal(provider: CryptoProvider, plaintext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray =
        WireWriter().int(epoch).bytes(provider.seal(keyFor(provider), plaintext, associatedData)).done()

    /** Opens what [seal] made in this or an earlier epoch; throws [SealBroken] otherwise. */
    fun open(provider: CryptoProvider, sealed: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray {
        val reader = runCatching { WireReader(sealed).let { it.int() to it.bytes() } }
            .getOrElse { throw SealBroken("not a sealed envelope", it) }
        val (at, body) = reader
        if (at < 0 || at > epoch) throw SealBroken("sealed in epoch $at, which these keys do not hold")
        return provider.open(keyFor(provider, at), body, associatedData)
    }

    fun encode(): ByteArray = WireWriter().bytes(masterKey).int(epoch).done()

    companion object {
        /** The keys of a freshly founded calendar: epoch 0 of [masterKey]. */
        fun founding(masterKey: ByteArray): EpochKeys = EpochKeys(masterKey, 0)

        fun decode(bytes: ByteArray): EpochKeys = WireReader(bytes).let { EpochKeys(it.bytes(), it.int()) }
    }
}
