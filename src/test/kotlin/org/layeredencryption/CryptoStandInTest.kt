/*
 * Exercises the platform CryptoProvider and the library types built on it: Ed25519 signing,
 * AES-GCM sealing, X25519 agreement, epoch keys, the membership log and pairing codes. Apart from
 * the RFC 8032 vector, keys come fresh from the provider's random source on each run. Most tests
 * pair one good round trip with altered inputs that must be refused, either as false from
 * ed25519Verify or as SealBroken from open.
 */
package org.layeredencryption

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.layeredencryption.envelope.EpochKeys
import org.layeredencryption.identity.DeviceKeys
import org.layeredencryption.membership.MembershipLog
import org.layeredencryption.membership.MembershipVerification
import org.layeredencryption.pairing.PairingCode

class CryptoStandInTest {
    private val provider = platformCryptoProvider()

    @Test
    fun `Ed25519 signatures verify with the raw key and fail for changed messages, signatures or keys`() {
        val pair = provider.ed25519KeyPair()
        val message = "grant:plus:2027-01-01".encodeToByteArray()
        val signature = provider.ed25519Sign(pair.privateKey, message)
        assertTrue(provider.ed25519Verify(pair.publicKey, message, signature))
        // Appends one byte, so the message no longer matches the one that was signed.
        assertFalse(provider.ed25519Verify(pair.publicKey, message + 1, signature))
        // Changes one byte of a copy of the signature, leaving the original intact for the later
        // checks.
        assertFalse(provider.ed25519Verify(pair.publicKey, message, signature.copyOf().also { it[5] = (it[5] + 1).toByte() }))
        assertFalse(provider.ed25519Verify(provider.ed25519KeyPair().publicKey, message, signature))
        assertFalse(provider.ed25519Verify(pair.publicKey, message, ByteArray(64)))
        // A public key one byte short must give false rather than an exception.
        assertFalse(provider.ed25519Verify(ByteArray(31), message, signature))
    }

    @Test
    fun `a known RFC 8032 signature verifies`() {
        // RFC 8032, section 7.1, test 2: the one-byte message 0x72.
        val key = "3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c".hexBytes()
        val sig = ("92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da" +
            "085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00").hexBytes()
        assertTrue(provider.ed25519Verify(key, byteArrayOf(0x72), sig))
        // The same signature must fail once the one-byte message changes from 0x72 to 0x73.
        assertFalse(provider.ed25519Verify(key, byteArrayOf(0x73), sig))
    }

    @Test
    fun `sealing opens with the same key and data, and refuses tampering`() {
        val key = provider.randomBytes(32)
        // The associated data "aad" is bound to the seal and must be given again to open it.
        val sealed = provider.seal(key, "hello".encodeToByteArray(), "aad".encodeToByteArray())
        assertEquals("hello", provider.open(key, sealed, "aad".encodeToByteArray()).decodeToString())
        assertFailsWith<SealBroken> { provider.open(provider.randomBytes(32), sealed, "aad".encodeToByteArray()) }
        assertFailsWith<SealBroken> { provider.open(key, sealed, "other".encodeToByteArray()) }
        // Sealing "hello" gives 12 nonce bytes, 5 ciphertext bytes and a 16-byte tag, 33 bytes in
        // all, so index 20 falls inside the tag.
        assertFailsWith<SealBroken> { provider.open(key, sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }, "aad".encodeToByteArray()) }
    }

    @Test
    fun `X25519 gives both sides the same secret`() {
        val a = provider.x25519KeyPair()
        val b = provider.x25519KeyPair()
        // Each side combines its own private key with the other's public key, and both must reach
        // identical bytes.
        assertContentEquals(provider.x25519(a.privateKey, b.publicKey), provider.x25519(b.privateKey, a.publicKey))
    }

    @Test
    fun `epoch keys open older epochs after rotating, and a removed member's keys do not open the new one`() {
        val before = EpochKeys.founding(provider.randomBytes(32))
        val old = before.seal(provider, "old".encodeToByteArray())
        // Rotates and then round-trips through encode and decode, so the encoded form must keep
        // the older epoch keys.
        val after = EpochKeys.decode(before.rotated(provider).encode())
        assertEquals("old", after.open(provider, old).decodeToString())
        val new = after.seal(provider, "new".encodeToByteArray())
        // The keys from before the rotation lack the new epoch, so a member removed at rotation
        // cannot read new data.
        assertFailsWith<SealBroken> { before.open(provider, new) }
    }

    @Test
    fun `a membership log verifies its chain and its signers`() {
        val founder = DeviceKeys.generate(provider)
        val joiner = DeviceKeys.generate(provider)
        val outsider = DeviceKeys.generate(provider)
        // The founder signs the addition of the joiner, giving a log of two entries.
        val log = MembershipLog.found(provider, founder.identity, founder.signingKeyPair, provider.randomBytes(32))
            .added(provider, founder.signingKeyPair, joiner.identity)
        // The log is verified after an encode and decode round trip, which covers the encoding as
        // well.
        val valid = assertIs<MembershipVerification.Valid>(MembershipLog.decode(log.encode()).verify(provider))
        // Active members are compared as the hex of their signing public keys, in the order they
        // joined.
        assertEquals(listOf(founder, joiner).map { it.identity.signingPublicKey.toHex() }, valid.activeMembers)

        // A non-member cannot add itself.
        assertIs<MembershipVerification.Invalid>(log.added(provider, outsider.signingKeyPair, outsider.identity).verify(provider))
        // An entry taken out of the chain breaks it.
        val third = log.added(provider, joiner.signingKeyPair, outsider.identity)
        // Dropping the middle entry leaves the third entry without the predecessor it was chained
        // to.
        assertIs<MembershipVerification.Invalid>(MembershipLog(listOf(third.entries[0], third.entries[2])).verify(provider))
        // After removal the removed member is no longer active, and cannot sign.
        val removed = third.removed(provider, founder.signingKeyPair, joiner.identity)
        // Three members with one removed leaves two.
        assertEquals(2, assertIs<MembershipVerification.Valid>(removed.verify(provider)).activeMembers.size)
        // The removed joiner signs a new addition, and the whole log must then fail verification.
        val afterRemoval = removed.added(provider, joiner.signingKeyPair, DeviceKeys.generate(provider).identity)
        assertIs<MembershipVerification.Invalid>(afterRemoval.verify(provider))
    }

    @Test
    fun `pairing codes read typed forms and refuse anything else`() {
        val code = PairingCode.generate(provider)
        // The canonical form has 24 characters.
        assertEquals(24, code.canonical.length)
        // The display form in lower case parses back to an equal code.
        assertEquals(code, PairingCode.of(code.display.lowercase()))
        // Dashes and spaces are dropped, letters are upper-cased, and the typed l is read as 1, so
        // "ltzp" becomes "1TZP".
        assertEquals("K7M4F2X94BQR1TZP9WVC3HND", PairingCode.of("k7m4-f2x9 4bqr-ltzp-9wvc-3hnd").canonical)
        // Twenty-three characters are refused.
        assertFailsWith<IllegalArgumentException> { PairingCode.of("K7M4F2X94BQR1TZP9WVC3HN") }
        // This code has the right length but is still refused, so the parser checks more than the
        // length; here the only change is the last character, U.
        assertFailsWith<IllegalArgumentException> { PairingCode.of("K7M4F2X94BQR1TZP9WVC3HNU") }
    }
}
