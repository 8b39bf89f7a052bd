/*
 * Runs the pairing ceremony between two freshly generated device identities over a real relay
 * server on loopback. Each side gets a RelayFrameChannel built in three steps: the pairing code
 * yields a rendezvous, the rendezvous and the relay's base URL yield a letterbox, and the channel
 * carries frames in one role. Tests cover a full pairing, in which both sides end with the same
 * master key and membership log, then a rejected safety-number comparison, then channel-level
 * timeouts, a code mismatch and the inviter's sweep. Each test instance starts its own relay and
 * stops it afterwards.
 */
package com.ralrazo.sharing

import com.ralrazo.sharing.relay.LinkRendezvous
import com.ralrazo.sharing.relay.PairingLogMailbox
import com.ralrazo.sharing.relay.RelayChannelTimeout
import com.ralrazo.sharing.relay.RelayCodeRejected
import com.ralrazo.sharing.relay.RelayFrameChannel
import com.ralrazo.sharing.relay.platformHandshakeIntermediary
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.pairing.ExistingCalendar
import org.layeredencryption.pairing.PairingCode
import org.layeredencryption.pairing.PairingFerry
import org.layeredencryption.platformCryptoProvider
import org.layeredencryption.toHex
import relay.RelayServer

/** Pairing two installs through the relay stand-in on loopback. */
class RelayPairingTest {
    private val provider = platformCryptoProvider()
    private val relay = RelayServer().start()

    @AfterTest
    fun stop() = relay.stop()

    /**
     * Both !! assume the code's canonical form yields a rendezvous and that the base URL supports
     * handshakes. laterWait limits each wait after the first frame.
     */
    private fun channel(code: PairingCode, role: RelayFrameChannel.Role, laterWait: Duration = 10.seconds): RelayFrameChannel {
        val rendezvous = LinkRendezvous.forCode(provider, code.canonical)!!
        val letterbox = platformHandshakeIntermediary(relay.baseUrl, rendezvous)!!
        return RelayFrameChannel(provider, letterbox, rendezvous, code.canonical, role, firstFrameWait = 10.seconds, laterFrameWait = laterWait)
    }

    @Test
    fun `an inviter and a joiner pair through the relay and hold the same calendar`() = runBlocking {
        val inviter = DeviceKeys.generate(provider)
        val joiner = DeviceKeys.generate(provider)
        val code = PairingCode.generate(provider)
        // The inviter already holds a calendar: founding epoch keys and a membership log founded
        // with the inviter as its only member.
        val calendar = ExistingCalendar(
            EpochKeys.founding(provider.randomBytes(32)),
            MembershipLog.found(provider, inviter.identity, inviter.signingKeyPair, provider.randomBytes(32)),
        )
        // A list rather than a single string, so the test can also check that the inviter's
        // comparison ran exactly once.
        val shownToInviter = mutableListOf<String>()
        // The mailbox's publisher and fetcher carry the membership log from inviter to joiner
        // through the relay.
        val mailbox = PairingLogMailbox(provider, relay.baseUrl)
        // The 30-second cap turns a stalled ceremony into a test failure instead of a hang.
        withTimeout(30_000) {
            // The inviter runs in async so that both sides progress at once inside runBlocking,
            // while the joiner runs inline.
            val invited = async {
                // The trailing lambda receives the safety numbers and returns true, which accepts
                // them.
                PairingFerry.runInviter(
                    channel(code, RelayFrameChannel.Role.INVITER), provider, inviter, code, calendar,
                    logPublisher = mailbox.publisher,
                ) { sas -> shownToInviter += sas; true }
            }
            var shownToJoiner = ""
            val joined = PairingFerry.runJoiner(
                channel(code, RelayFrameChannel.Role.JOINER), provider, joiner, code, logFetcher = mailbox.fetcher,
            ) { sas -> shownToJoiner = sas; true }
            val done = invited.await()

            // Both screens must show the same safety numbers, and the inviter's comparison ran
            // only once.
            assertEquals(listOf(shownToJoiner), shownToInviter)
            assertContentEquals(done.masterKey, joined.masterKey)
            // The joiner's log must verify. Its active members are the hex signing keys in join
            // order: inviter first, then joiner.
            val members = assertIs<MembershipVerification.Valid>(joined.membershipLog.verify(provider)).activeMembers
            assertEquals(listOf(inviter, joiner).map { it.identity.signingPublicKey.toHex() }, members)
            // The two sides must end with byte-identical encoded logs, not just the same members.
            assertContentEquals(done.membershipLog.encode(), joined.membershipLog.encode())
        }
    }

    @Test
    fun `a joiner that rejects the safety numbers ends the ceremony on both sides`() = runBlocking {
        val code = PairingCode.generate(provider)
        val inviter = DeviceKeys.generate(provider)
        val calendar = ExistingCalendar(
            EpochKeys.founding(provider.randomBytes(32)),
            MembershipLog.found(provider, inviter.identity, inviter.signingKeyPair, provider.randomBytes(32)),
        )
        // The one-second later wait lets the inviter give up soon after the joiner walks away,
        // well inside the 30-second cap.
        val inviterSide = channel(code, RelayFrameChannel.Role.INVITER, laterWait = 1.seconds)
        withTimeout(30_000) {
            val invited = async {
                // runCatching keeps the inviter's expected failure as a value, so it can be
                // examined once the joiner's side has finished.
                runCatching {
                    PairingFerry.runInviter(inviterSide, provider, inviter, code, calendar) { true }
                }
            }
            // The joiner's lambda returns false, and that rejection surfaces on its own side as
            // SafetyNumbersRejected.
            assertFailsWith<PairingFerry.SafetyNumbersRejected> {
                PairingFerry.runJoiner(channel(code, RelayFrameChannel.Role.JOINER), provider, DeviceKeys.generate(provider), code) { false }
            }
            // The inviter hears nothing more and times out mid-ceremony.
            val failure = invited.await().exceptionOrNull()
            assertIs<RelayChannelTimeout>(failure)
            // Frames had already passed before the silence, so the timeout is marked as
            // mid-ceremony.
            assertEquals(true, failure.midCeremony)
        }
    }

    @Test
    fun `nobody at a code is a timeout before the ceremony, and a frame made with another code is refused`() = runBlocking {
        val code = PairingCode.generate(provider)
        val rendezvous = LinkRendezvous.forCode(provider, code.canonical)!!
        val letterbox = platformHandshakeIntermediary(relay.baseUrl, rendezvous)!!
        // A joiner with nobody at the code, given only a 300 ms first-frame wait, so the test
        // fails fast.
        val lonely = RelayFrameChannel(provider, letterbox, rendezvous, code.canonical, RelayFrameChannel.Role.JOINER, firstFrameWait = 300.milliseconds)
        // Waiting without ever getting a first frame is reported as a timeout before the ceremony,
        // not during it.
        assertFalse(assertFailsWith<RelayChannelTimeout> { lonely.receive() }.midCeremony)

        val other = PairingCode.generate(provider)
        // This sender shares the letterbox and rendezvous but was built with another code's
        // canonical form. Its frame therefore reaches the joiner, who refuses it instead of timing
        // out.
        RelayFrameChannel(provider, letterbox, rendezvous, other.canonical, RelayFrameChannel.Role.INVITER).send("hi".encodeToByteArray())
        assertFailsWith<RelayCodeRejected> { lonely.receive() }

        // The inviter's sweep leaves nothing at the rendezvous.
        RelayFrameChannel(provider, letterbox, rendezvous, code.canonical, RelayFrameChannel.Role.INVITER).clearRendezvous()
        assertNull(letterbox.get("inviter-0"))
    }
}
