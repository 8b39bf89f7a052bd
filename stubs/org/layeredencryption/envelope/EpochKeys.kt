// Stands in for the outside layered-encryption library's envelope keys: a calendar's master key
// for each epoch, the newest sealing new objects and the older ones still opening old objects.
package org.layeredencryption.envelope

import org.layeredencryption.CryptoProvider
import org.layeredencryption.SealBroken
import org.layeredencryption.WireReader
import org.layeredencryption.WireWriter

/** A calendar's keys: one master key per epoch, the last one current. */
class EpochKeys private constructor(private val masters: List<ByteArray>) {

    /** The current epoch, counted from 0. */
    val epoch: Int get() = masters.size - 1

    /** The current epoch's master key. */
    val masterKey: ByteArray get() = masters.last()

    /** The key objects of [epoch] are sealed with. */
    fun keyFor(provider: CryptoProvider, epoch: Int = this.epoch): ByteArray =
        provider.hkdf(masters[epoch], "epoch".encodeToByteArray(), "epoch-$epoch".encodeToByteArray())

    /** [plaintext] sealed in the current epoch, the epoch written ahead of it. */
    fun seal(provider: CryptoProvider, plaintext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray =
        WireWriter().int(epoch).bytes(provider.seal(keyFor(provider), plaintext, associatedData)).done()

    /** Opens what [seal] made in this or an earlier epoch; throws [SealBroken] otherwise. */
    fun open(provider: CryptoProvider, sealed: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray {
        val (at, body) = runCatching { WireReader(sealed).let { it.int() to it.bytes() } }
            .getOrElse { throw SealBroken("not a sealed envelope", it) }
        if (at < 0 || at > epoch) throw SealBroken("sealed in epoch $at, which these keys do not hold")
        return provider.open(keyFor(provider, at), body, associatedData)
    }

    /** These keys moved on to a new epoch with a fresh master key, as after someone leaves. */
    fun rotated(provider: CryptoProvider): EpochKeys = EpochKeys(masters + provider.randomBytes(32))

    fun encode(): ByteArray = WireWriter().int(masters.size).apply { masters.forEach { bytes(it) } }.done()

    companion object {
        /** The keys of a freshly founded calendar: epoch 0 of [masterKey]. */
        fun founding(masterKey: ByteArray): EpochKeys = EpochKeys(listOf(masterKey))

        fun decode(bytes: ByteArray): EpochKeys = WireReader(bytes).let { reader ->
            EpochKeys(List(reader.int()) { reader.bytes() })
        }
    }
}
