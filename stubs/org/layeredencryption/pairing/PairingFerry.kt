// Stands in for the outside layered-encryption library's pairing ceremony: two devices that share
// a pairing code exchange identities sealed under the code, agree a session key over X25519,
// let their users compare safety numbers, and the inviter hands over the calendar's keys and a
// membership log that adds the joiner.
package org.layeredencryption.pairing

import java.io.IOException
import org.layeredencryption.CryptoProvider
import org.layeredencryption.KeyPairBytes
import org.layeredencryption.SealBroken
import org.layeredencryption.WireReader
import org.layeredencryption.WireWriter
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceIdentity
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.toHex

object PairingFerry {

    /** What a finished ceremony leaves both sides with. */
    class PairingResult(
        val masterKey: ByteArray,
        val calendarKeys: EpochKeys,
        val membershipLog: MembershipLog,
        /** The other device's identity. */
        val peer: DeviceIdentity,
        /** The safety numbers both users compared. */
        val sas: String,
    )

    /** The ceremony could not finish: a frame did not open or did not hold together. */
    class PairingFailed(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** A user said the safety numbers do not match. */
    class SafetyNumbersRejected : Exception("the safety numbers were not confirmed")

    private const val HELLO = "hello"
    private const val KEYS = "keys"
    private const val DONE = "done"

    /**
     * The inviting side: waits for the joiner's hello, answers it, asks [sasConfirm] about the
     * safety numbers, then sends the keys and a log that adds the joiner. A log is left with
     * [logPublisher], when given, rather than sent in the frame.
     */
    suspend fun runInviter(
        channel: FrameChannel,
        provider: CryptoProvider,
        deviceKeys: DeviceKeys,
        pairingCode: PairingCode,
        existingCalendar: ExistingCalendar,
        appVersionCode: Int = 0,
        logPublisher: LogPublisher? = null,
        sasConfirm: suspend (String) -> Boolean,
    ): PairingResult {
        val codeKey = codeKey(provider, pairingCode)
        val theirHello = channel.receive()
        val joiner = openHello(provider, codeKey, theirHello)
        val ephemeral = provider.x25519KeyPair()
        val ourHello = hello(provider, codeKey, deviceKeys, ephemeral, appVersionCode)
        channel.send(ourHello)
        val session = Session(provider, ephemeral, joiner.ephemeral, theirHello, ourHello)
        if (!sasConfirm(session.sas)) throw SafetyNumbersRejected()

        val log = existingCalendar.log.added(provider, deviceKeys.signingKeyPair, joiner.identity)
        val encodedLog = log.encode()
        val logPart = if (logPublisher != null) {
            val address = session.logAddress()
            logPublisher.publish(address, provider.seal(session.key, encodedLog, address.encodeToByteArray()))
            WireWriter().text("mailbox").text(address).done()
        } else {
            WireWriter().text("inline").bytes(encodedLog).done()
        }
        val keys = WireWriter().text(KEYS).bytes(existingCalendar.keys.encode()).bytes(logPart).done()
        channel.send(provider.seal(session.key, keys, KEYS.encodeToByteArray()))
        val done = open(provider, session.key, channel.receive(), DONE)
        if (done.decodeToString() != DONE) throw PairingFailed("the joiner did not finish")
        return PairingResult(existingCalendar.keys.masterKey, existingCalendar.keys, log, joiner.identity, session.sas)
    }

    /**
     * The joining side: sends its hello, reads the inviter's, asks [sasConfirm], then takes the keys
     * and the log, which must verify, add this device and be signed by the inviter.
     */
    suspend fun runJoiner(
        channel: FrameChannel,
        provider: CryptoProvider,
        deviceKeys: DeviceKeys,
        pairingCode: PairingCode,
        logFetcher: LogFetcher? = null,
        sasConfirm: suspend (String) -> Boolean,
    ): PairingResult {
        val codeKey = codeKey(provider, pairingCode)
        val ephemeral = provider.x25519KeyPair()
        val ourHello = hello(provider, codeKey, deviceKeys, ephemeral, 0)
        channel.send(ourHello)
        val theirHello = channel.receive()
        val inviter = openHello(provider, codeKey, theirHello)
        val session = Session(provider, ephemeral, inviter.ephemeral, ourHello, theirHello)
        if (!sasConfirm(session.sas)) throw SafetyNumbersRejected()

        val (keys, log) = try {
            val reader = WireReader(open(provider, session.key, channel.receive(), KEYS))
            if (reader.text() != KEYS) throw PairingFailed("expected the calendar's keys")
            val keys = EpochKeys.decode(reader.bytes())
            val part = WireReader(reader.bytes())
            val encodedLog = when (part.text()) {
                "inline" -> part.bytes()
                "mailbox" -> {
                    val address = part.text()
                    val fetcher = logFetcher ?: throw PairingFailed("the log was left in a mailbox, and this side cannot fetch")
                    val sealed = fetcher.fetch(address) ?: throw PairingFailed("the log was not in its mailbox")
                    open(provider, session.key, sealed, address)
                }
                else -> throw PairingFailed("unknown log delivery")
            }
            keys to MembershipLog.decode(encodedLog)
        } catch (e: IOException) {
            throw PairingFailed("the keys frame does not hold together", e)
        }
        val valid = log.verify(provider) as? MembershipVerification.Valid
            ?: throw PairingFailed("the membership log does not verify")
        val last = log.entries.last()
        val own = deviceKeys.identity.signingPublicKey.toHex()
        if (last.deviceIdentity.signingPublicKey.toHex() != own || own !in valid.activeMembers) {
            throw PairingFailed("the membership log does not add this device")
        }
        if (!last.signerPublicKey.contentEquals(inviter.identity.signingPublicKey)) {
            throw PairingFailed("the membership log was not signed by the inviter")
        }
        channel.send(provider.seal(session.key, DONE.encodeToByteArray(), DONE.encodeToByteArray()))
        return PairingResult(keys.masterKey, keys, log, inviter.identity, session.sas)
    }

    private class Hello(val identity: DeviceIdentity, val ephemeral: ByteArray)

    private fun codeKey(provider: CryptoProvider, code: PairingCode): ByteArray =
        provider.hkdf(code.canonical.encodeToByteArray(), "pairing-code".encodeToByteArray(), "hello".encodeToByteArray())

    /** A hello: the identity and a fresh agreement key, signed by the identity, sealed under the code. */
    private fun hello(provider: CryptoProvider, codeKey: ByteArray, keys: DeviceKeys, ephemeral: KeyPairBytes, version: Int): ByteArray {
        val body = WireWriter().text(HELLO).bytes(keys.identity.encode()).bytes(ephemeral.publicKey).int(version).done()
        val signed = WireWriter().bytes(body).bytes(provider.ed25519Sign(keys.signingKeyPair.privateKey, body)).done()
        return provider.seal(codeKey, signed, HELLO.encodeToByteArray())
    }

    private fun openHello(provider: CryptoProvider, codeKey: ByteArray, frame: ByteArray): Hello {
        try {
            val signed = WireReader(open(provider, codeKey, frame, HELLO))
            val body = signed.bytes()
            val signature = signed.bytes()
            val reader = WireReader(body)
            if (reader.text() != HELLO) throw PairingFailed("expected a hello")
            val identity = DeviceIdentity.decode(reader.bytes())
            val ephemeral = reader.bytes()
            if (!provider.ed25519Verify(identity.signingPublicKey, body, signature)) {
                throw PairingFailed("the hello is not signed by the identity it carries")
            }
            return Hello(identity, ephemeral)
        } catch (e: IOException) {
            throw PairingFailed("the hello does not hold together", e)
        }
    }

    private fun open(provider: CryptoProvider, key: ByteArray, sealed: ByteArray, what: String): ByteArray =
        try {
            provider.open(key, sealed, what.encodeToByteArray())
        } catch (e: SealBroken) {
            throw PairingFailed("the $what frame does not open: the other side holds another code", e)
        }

    /** The session both sides derive from the agreement, bound to both hellos. */
    private class Session(
        private val provider: CryptoProvider,
        ours: KeyPairBytes,
        theirPublic: ByteArray,
        joinerHello: ByteArray,
        inviterHello: ByteArray,
    ) {
        private val transcript = provider.sha256(joinerHello + inviterHello)
        private val shared = provider.x25519(ours.privateKey, theirPublic)
        val key: ByteArray = provider.hkdf(shared, transcript, "session".encodeToByteArray())

        /** Six digits, shown as two groups of three. */
        val sas: String = provider.hkdf(shared, transcript, "sas".encodeToByteArray(), 4).let { bytes ->
            val n = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) } % 1_000_000
            n.toString().padStart(6, '0').chunked(3).joinToString(" ")
        }

        fun logAddress(): String = provider.sha256(key + "log".encodeToByteArray()).toHex()
    }
}
