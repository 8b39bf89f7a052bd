package com.ralrazo.entitlements

import com.ralrazo.securestorage.AppDataFolder
import java.nio.file.Files
import kotlin.io.encoding.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.layeredencryption.platformCryptoProvider

/** The grant check runs on the platform crypto provider's Ed25519, against the embedded key. */
class GrantsTest {
    private val provider = platformCryptoProvider()
    private val b64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
    private val embedded = Grants.publicKey

    init {
        System.setProperty(AppDataFolder.PROPERTY, Files.createTempDirectory("grants").toString())
    }

    @AfterTest
    fun restore() {
        Grants.publicKey = embedded
        Grants.forget()
    }

    private fun code(privateKey: ByteArray): String {
        val payload = """{"id":"g_9","tier":"Family","seats":5,"validUntil":"2999-12-31"}""".encodeToByteArray()
        return b64.encode(payload) + "." + b64.encode(provider.ed25519Sign(privateKey, payload))
    }

    @Test
    fun `a code not signed by the embedded key is refused and the tier stays Free`() {
        val pair = provider.ed25519KeyPair()
        assertNull(Grants.redeem(code(pair.privateKey)))
        assertNull(Grants.held())
        assertEquals(Tier.Free, AppTier.current())

        // The same code is read once the key it was signed with is the one checked against.
        Grants.publicKey = pair.publicKey
        assertEquals(Tier.Family, Grants.redeem(code(pair.privateKey))?.tier)
    }
}
