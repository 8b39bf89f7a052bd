// Stands in for the outside layered-encryption library's membership log: a hash-chained list of
// signed additions and removals that says who is in a calendar.
package org.layeredencryption.membership

import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPairBytes
import org.layeredencryption.WireReader
import org.layeredencryption.WireWriter
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.toHex

/** A calendar's membership: each entry signed by a member active before it, chained by hash. */
class MembershipLog(val entries: List<Entry>) {

    enum class Kind { ADD, REMOVE }

    /** One change: [deviceIdentity] added or removed, signed by [signerPublicKey]. */
    class Entry(
        val kind: Kind,
        val deviceIdentity: DeviceIdentity,
        val signerPublicKey: ByteArray,
        /** The hash of the entry before; the genesis nonce for the first. */
        val previous: ByteArray,
        val signature: ByteArray,
    ) {
        /** The bytes the signature covers. */
        internal fun signedBytes(): ByteArray = signedBytes(kind, deviceIdentity, signerPublicKey, previous)

        fun encode(): ByteArray = WireWriter()
            .int(kind.ordinal).bytes(deviceIdentity.encode()).bytes(signerPublicKey).bytes(previous).bytes(signature)
            .done()

        companion object {
            internal fun signedBytes(kind: Kind, subject: DeviceIdentity, signer: ByteArray, previous: ByteArray): ByteArray =
                WireWriter().text("membership-entry").int(kind.ordinal).bytes(subject.encode()).bytes(signer).bytes(previous).done()

            fun decode(bytes: ByteArray): Entry = WireReader(bytes).let {
                Entry(Kind.entries[it.int()], DeviceIdentity.decode(it.bytes()), it.bytes(), it.bytes(), it.bytes())
            }
        }
    }

    /** Checks every signature, the chain and who may sign; [MembershipVerification.Valid] lists who is in. */
    fun verify(provider: CryptoProvider): MembershipVerification {
        if (entries.isEmpty()) return MembershipVerification.Invalid("the log is empty")
        val active = LinkedHashSet<String>()
        entries.forEachIndexed { index, entry ->
            val subject = entry.deviceIdentity.signingPublicKey.toHex()
            val signer = entry.signerPublicKey.toHex()
            if (!provider.ed25519Verify(entry.signerPublicKey, entry.signedBytes(), entry.signature)) {
                return MembershipVerification.Invalid("entry $index is not signed by its signer")
            }
            if (index == 0) {
                // The founder adds itself.
                if (entry.kind != Kind.ADD || subject != signer) {
                    return MembershipVerification.Invalid("the first entry does not found the calendar")
                }
            } else {
                if (!entry.previous.contentEquals(provider.sha256(entries[index - 1].encode()))) {
                    return MembershipVerification.Invalid("entry $index does not follow the one before")
                }
                if (signer !in active) return MembershipVerification.Invalid("entry $index is signed by a non-member")
            }
            when (entry.kind) {
                Kind.ADD -> active += subject
                Kind.REMOVE -> active -= subject
            }
        }
        return MembershipVerification.Valid(active.toList())
    }

    /** This log with [subject] added, signed by [signer], a member. */
    fun added(provider: CryptoProvider, signer: KeyPairBytes, subject: DeviceIdentity): MembershipLog =
        appended(provider, Kind.ADD, signer, subject)

    /** This log with [subject] removed, signed by [signer], a member. */
    fun removed(provider: CryptoProvider, signer: KeyPairBytes, subject: DeviceIdentity): MembershipLog =
        appended(provider, Kind.REMOVE, signer, subject)

    private fun appended(provider: CryptoProvider, kind: Kind, signer: KeyPairBytes, subject: DeviceIdentity): MembershipLog {
        val previous = provider.sha256(entries.last().encode())
        val signed = Entry.signedBytes(kind, subject, signer.publicKey, previous)
        return MembershipLog(entries + Entry(kind, subject, signer.publicKey, previous, provider.ed25519Sign(signer.privateKey, signed)))
    }

    fun encode(): ByteArray = WireWriter().int(entries.size).apply { entries.forEach { bytes(it.encode()) } }.done()

    companion object {
        /** A new calendar's log: its founder adding itself, over a fresh [nonce]. */
        fun found(provider: CryptoProvider, founder: DeviceIdentity, signingKeyPair: KeyPairBytes, nonce: ByteArray): MembershipLog {
            val signed = Entry.signedBytes(Kind.ADD, founder, signingKeyPair.publicKey, nonce)
            return MembershipLog(
                listOf(Entry(Kind.ADD, founder, signingKeyPair.publicKey, nonce, provider.ed25519Sign(signingKeyPair.privateKey, signed))),
            )
        }

        fun decode(bytes: ByteArray): MembershipLog = WireReader(bytes).let { reader ->
            MembershipLog(List(reader.int()) { Entry.decode(reader.bytes()) })
        }
    }
}
