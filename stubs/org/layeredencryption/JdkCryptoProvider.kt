// Stands in for the outside layered-encryption library's platform provider: the JDK's
// SecureRandom, SHA-256, HmacSHA256, Ed25519, X25519 and AES/GCM.
package org.layeredencryption

import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Implements every CryptoProvider primitive on the JDK's own algorithms. Raw 32-byte keys are
 * wrapped in fixed prefixes before KeyFactory reads them, and key pairs are cut back to their last
 * 32 bytes. seal puts a fresh random 12-byte nonce ahead of the GCM output, and open splits it off
 * again. A key of any other length fails in raw32 with IllegalArgumentException rather than
 * SealBroken.
 */
internal object JdkCryptoProvider : CryptoProvider {
    private val random = SecureRandom()

    // DER prefixes that wrap a raw 32-byte key into the encodings the JDK reads.
    private val ED_PUBLIC = hex("302a300506032b6570032100")
    private val ED_PRIVATE = hex("302e020100300506032b657004220420")
    private val X_PUBLIC = hex("302a300506032b656e032100")
    private val X_PRIVATE = hex("302e020100300506032b656e04220420")

    private const val NONCE_SIZE = 12
    private const val TAG_BITS = 128

    override fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    override fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // An empty key is not accepted by SecretKeySpec; HMAC pads short keys with zeros anyway.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    override fun hkdf(secret: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = hmacSha256(salt, secret)
        val out = ArrayList<Byte>(length)
        var block = ByteArray(0)
        var counter = 1
        while (out.size < length) {
            block = hmacSha256(prk, block + info + byteArrayOf(counter.toByte()))
            out.addAll(block.toList())
            counter++
        }
        return out.take(length).toByteArray()
    }

    override fun ed25519KeyPair(): KeyPairBytes = rawPair("Ed25519")

    override fun ed25519Sign(privateKey: ByteArray, message: ByteArray): ByteArray {
        val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(ED_PRIVATE + raw32(privateKey)))
        return Signature.getInstance("Ed25519").run {
            initSign(key)
            update(message)
            sign()
        }
    }

    override fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != 32 || signature.size != 64) return false
        return try {
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED_PUBLIC + publicKey))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(message)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
    }

    override fun x25519KeyPair(): KeyPairBytes = rawPair("X25519")

    override fun x25519(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val factory = KeyFactory.getInstance("X25519")
        return KeyAgreement.getInstance("X25519").run {
            init(factory.generatePrivate(PKCS8EncodedKeySpec(X_PRIVATE + raw32(privateKey))))
            doPhase(factory.generatePublic(X509EncodedKeySpec(X_PUBLIC + raw32(publicKey))), true)
            generateSecret()
        }
    }

    override fun seal(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        val nonce = randomBytes(NONCE_SIZE)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(raw32(key), "AES"), GCMParameterSpec(TAG_BITS, nonce))
        cipher.updateAAD(associatedData)
        return nonce + cipher.doFinal(plaintext)
    }

    override fun open(key: ByteArray, sealed: ByteArray, associatedData: ByteArray): ByteArray {
        if (sealed.size < NONCE_SIZE + TAG_BITS / 8) throw SealBroken("too short to be sealed")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(raw32(key), "AES"),
                GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_SIZE),
            )
            cipher.updateAAD(associatedData)
            cipher.doFinal(sealed, NONCE_SIZE, sealed.size - NONCE_SIZE)
        } catch (e: GeneralSecurityException) {
            throw SealBroken("does not open", e)
        }
    }

    private fun rawPair(algorithm: String): KeyPairBytes {
        val pair = KeyPairGenerator.getInstance(algorithm).generateKeyPair()
        // The raw key is the last 32 bytes of both encodings.
        return KeyPairBytes(pair.public.encoded.takeLast(32).toByteArray(), pair.private.encoded.takeLast(32).toByteArray())
    }

    private fun raw32(key: ByteArray): ByteArray {
        require(key.size == 32) { "a key is 32 bytes, not ${key.size}" }
        return key
    }

    private fun hex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
