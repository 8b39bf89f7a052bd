package com.ralrazo.securestorage

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The desktop [SecretStore]: one file a secret in [folder], each sealed with AES-GCM under a key
 * kept in the same folder. The files are readable by this user only; the alias is bound to its
 * file as associated data, so a file copied under another alias does not open.
 */
class FileSecretStore(private val folder: File) : SecretStore {

    private val random = SecureRandom()

    @Synchronized
    override fun put(alias: String, value: ByteArray) {
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(CIPHER)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        cipher.updateAAD(alias.encodeToByteArray())
        writePrivate(fileFor(alias), iv + cipher.doFinal(value))
    }

    /** The secret under [alias]; null when none is stored or the file does not open. */
    @Synchronized
    override fun get(alias: String): ByteArray? {
        val file = fileFor(alias)
        if (!file.isFile) return null
        val sealed = file.readBytes()
        if (sealed.size <= IV_BYTES) return null
        return runCatching {
            val cipher = Cipher.getInstance(CIPHER)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
            cipher.updateAAD(alias.encodeToByteArray())
            cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
        }.getOrNull()
    }

    @Synchronized
    override fun remove(alias: String) {
        fileFor(alias).delete()
    }

    // The file name is a digest of the alias, so aliases of any text make safe names.
    private fun fileFor(alias: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(alias.encodeToByteArray())
        return File(folder, digest.joinToString("") { "%02x".format(it) } + ".secret")
    }

    // The key is made on first use and read back afterwards.
    private fun key(): SecretKey {
        val file = File(folder, KEY_FILE)
        if (file.isFile) return SecretKeySpec(file.readBytes(), "AES")
        val key = KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()
        writePrivate(file, key.encoded)
        return key
    }

    private fun writePrivate(file: File, bytes: ByteArray) {
        folder.mkdirs()
        val temp = File(folder, file.name + ".tmp")
        temp.writeBytes(bytes)
        // Owner-only where the file system has POSIX permissions.
        runCatching { Files.setPosixFilePermissions(temp.toPath(), PosixFilePermissions.fromString("rw-------")) }
        if (!temp.renameTo(file)) {
            file.delete()
            temp.renameTo(file)
        }
    }

    private companion object {
        const val CIPHER = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val KEY_FILE = "store.key"
    }
}

/** The secret store of this desktop user, in the app's data folder. */
fun platformSecretStore(): SecretStore = FileSecretStore(AppDataFolder.folder("secrets"))
