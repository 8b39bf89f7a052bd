// Stands in for the outside layered-encryption library's device identity: an install's Ed25519
// signing key and X25519 agreement key.
package org.layeredencryption.identity

import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPairBytes
import org.layeredencryption.WireReader
import org.layeredencryption.WireWriter

/** The public half of an install's keys: what others know it by. */
class DeviceIdentity(val signingPublicKey: ByteArray, val agreementPublicKey: ByteArray) {
    fun encode(): ByteArray = WireWriter().bytes(signingPublicKey).bytes(agreementPublicKey).done()

    override fun equals(other: Any?): Boolean =
        other is DeviceIdentity && signingPublicKey.contentEquals(other.signingPublicKey) &&
            agreementPublicKey.contentEquals(other.agreementPublicKey)

    override fun hashCode(): Int = signingPublicKey.contentHashCode()

    companion object {
        fun decode(bytes: ByteArray): DeviceIdentity = WireReader(bytes).let { DeviceIdentity(it.bytes(), it.bytes()) }
    }
}

/** An install's own keys, private halves included. */
class DeviceKeys(
    val signingKeyPair: KeyPairBytes,
    val agreementKeyPair: KeyPairBytes,
) {
    val identity: DeviceIdentity = DeviceIdentity(signingKeyPair.publicKey, agreementKeyPair.publicKey)

    fun encode(): ByteArray = WireWriter()
        .bytes(signingKeyPair.publicKey).bytes(signingKeyPair.privateKey)
        .bytes(agreementKeyPair.publicKey).bytes(agreementKeyPair.privateKey)
        .done()

    companion object {
        fun generate(provider: CryptoProvider): DeviceKeys =
            DeviceKeys(provider.ed25519KeyPair(), provider.x25519KeyPair())

        fun decode(bytes: ByteArray): DeviceKeys = WireReader(bytes).let {
            DeviceKeys(KeyPairBytes(it.bytes(), it.bytes()), KeyPairBytes(it.bytes(), it.bytes()))
        }
    }
}
