// Stands in for the outside layered-encryption library's crypto provider: the primitives the app
// calls (random bytes, SHA-256, HMAC, Ed25519, X25519, AES-GCM sealing), done with the JDK.
package org.layeredencryption

/** The cryptographic primitives, as the library offers them to the app. */
interface CryptoProvider {
    /** [size] bytes from a secure random source. */
    fun randomBytes(size: Int): ByteArray

    fun sha256(data: ByteArray): ByteArray

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    /** HKDF-SHA256 of [secret] with [salt] and [info], [length] bytes long. */
    fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray, length: Int = 32): ByteArray

    /** A fresh Ed25519 key pair, both halves raw 32 bytes. */
    fun ed25519KeyPair(): KeyPairBytes

    /** The 64-byte Ed25519 signature of [message] under the raw 32-byte [privateKey]. */
    fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray

    /** Whether [signature] is a valid Ed25519 signature of [message] under the raw 32-byte [publicKey]. */
    fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean

    /** A fresh X25519 key pair, both halves raw 32 bytes. */
    fun x25519KeyPair(): KeyPairBytes

    /** The X25519 shared secret of [privateKey] and [publicKey]. */
    fun x25519(privateKey: ByteArray, publicKey: ByteArray): ByteArray

    /** AES-256-GCM: a fresh 12-byte nonce followed by the ciphertext and tag. */
    fun seal(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray

    /** Opens what [seal] made; throws [SealBroken] when the key, data or bytes do not match. */
    fun open(key: ByteArray, sealed: ByteArray, associatedData: ByteArray = ByteArray(0)): ByteArray
}

/** A raw key pair. */
class KeyPairBytes(val publicKey: ByteArray, val privateKey: ByteArray)

/** Sealed bytes that do not open: wrong key, changed bytes, or other associated data. */
class SealBroken(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The provider for this platform: the JDK's. */
fun platformCryptoProvider(): CryptoProvider = JdkCryptoProvider
