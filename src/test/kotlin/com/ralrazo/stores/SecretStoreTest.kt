/*
 * Tests FileSecretStore and platformSecretStore. FileSecretStore keeps each secret as a .secret
 * file in a folder, in a form that does not show the plain bytes and that fails to open once
 * altered. platformSecretStore places its store in a secrets folder under the data folder named by
 * the AppDataFolder.PROPERTY system property.
 */
package com.ralrazo.stores

import com.ralrazo.securestorage.AppDataFolder
import com.ralrazo.securestorage.FileSecretStore
import com.ralrazo.securestorage.platformSecretStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SecretStoreTest {
    private val folder = Files.createTempDirectory("secrets").toFile()

    @Test
    fun secretsRoundTripSealedOnDisk() {
        val store = FileSecretStore(folder)
        store.put("account.a", "refresh-token-1".encodeToByteArray())
        // A second instance reads what the first wrote.
        assertContentEquals("refresh-token-1".encodeToByteArray(), FileSecretStore(folder).get("account.a"))
        // Read as ISO-8859-1 so each byte becomes one character, which lets a byte-for-byte search
        // for the plain token work.
        val onDisk = folder.listFiles()!!.filter { it.name.endsWith(".secret") }.map { it.readText(Charsets.ISO_8859_1) }
        assertFalse(onDisk.any { "refresh-token-1" in it })
        store.remove("account.a")
        assertNull(store.get("account.a"))
        // Removed names and names never written both give null rather than an error.
        assertNull(store.get("never.written"))
    }

    @Test
    fun alteredFileDoesNotOpen() {
        val store = FileSecretStore(folder)
        store.put("grant", "code".encodeToByteArray())
        val file = folder.listFiles()!!.single { it.name.endsWith(".secret") }
        val bytes = file.readBytes()
        // Flips the lowest bit of the last byte. get then returns null instead of altered bytes.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        file.writeBytes(bytes)
        assertNull(store.get("grant"))
    }

    @Test
    fun platformStoreLivesInTheDataFolderThePropertyNames() {
        val before = System.getProperty(AppDataFolder.PROPERTY)
        // The property is set for this test only and restored in finally, or cleared if it was
        // unset before, so later tests see the old value.
        System.setProperty(AppDataFolder.PROPERTY, folder.path)
        try {
            platformSecretStore().put("a", byteArrayOf(1, 2))
            assertTrue(File(folder, "secrets").listFiles()!!.any { it.name.endsWith(".secret") })
            // A second store from platformSecretStore reads what the first wrote.
            assertContentEquals(byteArrayOf(1, 2), platformSecretStore().get("a"))
        } finally {
            if (before == null) System.clearProperty(AppDataFolder.PROPERTY) else System.setProperty(AppDataFolder.PROPERTY, before)
        }
    }
}
