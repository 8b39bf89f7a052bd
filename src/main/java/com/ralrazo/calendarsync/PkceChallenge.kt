package com.ralrazo.calendarsync

import kotlin.io.encoding.Base64
import org.layeredencryption.CryptoProvider

/**
 * The PKCE values for one sign-in: a random [verifier] and its base64url SHA-256 [challenge].
 */
class PkceChallenge private constructor(
    val verifier: String,
    val challenge: String,
) {
    /** The PKCE challenge method. */
    val method: String get() = "S256"

    /**
     * Leaves out [verifier], so logging this object never reveals the secret; only the public
     * challenge is printed.
     */
    override fun toString(): String = "PkceChallenge(challenge=$challenge, method=$method)"

    companion object {
        /** Number of random bytes in the verifier (256 bits). */
        private const val VERIFIER_BYTES = 32

        /** Generate a fresh pair using the [CryptoProvider] random bytes and SHA-256. */
        fun generate(crypto: CryptoProvider): PkceChallenge =
            forVerifier(base64Url(crypto.randomBytes(VERIFIER_BYTES)), crypto::sha256)

        /** Build a pair from a known [verifier], hashing the challenge through [sha256]. */
        fun forVerifier(verifier: String, sha256: (ByteArray) -> ByteArray): PkceChallenge =
            PkceChallenge(verifier, base64Url(sha256(verifier.encodeToByteArray())))

        /**
         * Unpadded base64url: 32 random bytes give a 43-character verifier, and the 32-byte
         * SHA-256 gives a 43-character challenge.
         */
        private fun base64Url(bytes: ByteArray): String =
            Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT).encode(bytes)
    }
}
