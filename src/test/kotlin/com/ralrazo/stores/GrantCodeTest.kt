/*
 * Tests grant codes. A code is the base64url form, without padding, of a JSON payload, then a dot,
 * then the base64url form of an Ed25519 signature over that payload. GrantReader checks the
 * signature with a raw 32-byte public key through the verify function it is given, then checks the
 * tier and the validUntil date against today. GrantStore keeps a redeemed code in a
 * FileSecretStore and checks its date again on each held call. The last test uses the app's own
 * Grants and AppTier, which refuse codes signed with this test's key and leave the tier Free.
 */
package com.ralrazo.stores

import com.ralrazo.entitlements.AppTier
import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Grants
import com.ralrazo.entitlements.Feature
import com.ralrazo.entitlements.Tier
import com.ralrazo.securestorage.FileSecretStore
import com.ralrazo.sharing.devicesCanBeLinked
import com.ralrazo.sharing.sharingIsUnlocked
import com.ralrazo.tokens.Grant
import com.ralrazo.tokens.GrantReader
import com.ralrazo.tokens.GrantStore
import java.nio.file.Files
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** Grant codes are checked with a key pair this test makes for itself. */
class GrantCodeTest {
    /**
     * Key pair whose raw public key the reader checks signatures against.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * Second key pair, used to sign codes with a key the reader does not know.
     */
    private val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The reader gets the raw key and the local verify function as its signature check.
     */
    private val reader = GrantReader(rawPublicKey(keys), ::verify)
    /**
     * URL-safe alphabet with no trailing = padding.
     */
    private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    /**
     * Default payload: Family tier, five seats, valid until 2027-12-31, as UTF-8 bytes.
     */
    private fun payload(tier: String = "Family", until: String = "2027-12-31") =
        """{"id":"g_1","tier":"$tier","seats":5,"validUntil":"$until"}""".encodeToByteArray()

    private fun sign(message: ByteArray, pair: KeyPair = keys): ByteArray =
        Signature.getInstance("Ed25519").apply { initSign(pair.private); update(message) }.sign()

    /**
     * Builds a code: payload, a dot, signature, each base64url encoded.
     */
    private fun code(message: ByteArray, signature: ByteArray) = b64.encode(message) + "." + b64.encode(signature)

    @Test
    fun signedCodeWithinItsDateIsRead() {
        val message = payload()
        // A today equal to validUntil is still accepted, so the last day counts.
        assertEquals(Grant("g_1", Tier.Family, 5, "2027-12-31"), reader.read(code(message, sign(message)), "2027-12-31"))
    }

    @Test
    fun badCodesAreRefused() {
        val message = payload()
        val signature = sign(message)
        // Each pair is a code and the day it is read on, and every one must give null. The first
        // is refused only for its date, one day past validUntil.
        val refused = listOf(
            code(message, signature) to "2028-01-01", // past its date
            code(payload(tier = "Os"), signature) to "2026-01-01", // payload altered after signing
            code(message, sign(message, other)) to "2026-01-01", // signed with another key
            b64.encode(message) to "2026-01-01", // unsigned
            code(message, ByteArray(64)) to "2026-01-01", // empty signature
            code(payload(tier = "Gold"), sign(payload(tier = "Gold"))) to "2026-01-01", // no such tier
            code(message, signature) to "not a date",
            "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX" to "2026-01-01",
        )
        // The code is passed as the assertion message, so a failing case names itself.
        refused.forEach { (c, today) -> assertNull(reader.read(c, today), c) }
    }

    @Test
    fun refusedCodeLeavesNothingHeldAndTierFree() {
        val folder = Files.createTempDirectory("grants").toFile()
        var today = "2026-06-01"
        val store = GrantStore(FileSecretStore(folder), reader) { today }
        val message = payload()
        // A code signed with the unknown key is refused and nothing is stored, so held and
        // heldCode both stay null.
        assertNull(store.redeem(code(message, sign(message, other))))
        assertNull(store.held())
        assertNull(store.heldCode())

        // Spaces and a newline around the code are accepted.
        assertEquals(Tier.Family, store.redeem(" " + code(message, sign(message)) + "\n")?.tier)
        assertEquals(Tier.Family, store.held()?.tier)
        // A held code stops counting once its date has passed.
        today = "2028-01-01"
        assertNull(store.held())

        // The installed tier is Free until the app says otherwise, and Free unlocks nothing.
        assertEquals(Tier.Free, Entitlements.installed().tier())
        assertFalse(Feature.entries.any { Entitlements.installed().allows(it) })
        assertFalse(sharingIsUnlocked())
        assertFalse(devicesCanBeLinked())
    }

    @Test
    fun theAppRefusesCodesNotSignedWithItsOwnKeyAndStaysFree() {
        val message = payload(tier = "Os", until = "2099-12-31")
        // A well-formed code signed with the test key and valid until 2099, the payload with no
        // signature, an odd string and an empty one are all refused by Grants.
        listOf(code(message, sign(message)), b64.encode(message), "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX", "")
            .forEach { assertNull(Grants.redeem(it), it) }
        assertNull(Grants.held())
        assertNull(Grants.heldCode())
        // refresh reads the held grant again. With none held, the tier is Free.
        AppTier.refresh()
        assertEquals(Tier.Free, AppTier.current())
    }

    /**
     * Signature check handed to GrantReader. It rebuilds an X.509 public key by putting
     * ED25519_PREFIX before the raw bytes, then verifies the signature over the message.
     */
    private fun verify(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val spec = X509EncodedKeySpec(ED25519_PREFIX + key)
        val public = KeyFactory.getInstance("Ed25519").generatePublic(spec)
        return Signature.getInstance("Ed25519").apply { initVerify(public); update(message) }.verify(signature)
    }

    /**
     * The X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes, so the last 32
     * are taken.
     */
    private fun rawPublicKey(pair: KeyPair): ByteArray = pair.public.encoded.takeLast(32).toByteArray()

    private companion object {
        // Fixed header bytes that, with the 32 raw key bytes after them, form the encoding that
        // X509EncodedKeySpec parses.
        val ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
