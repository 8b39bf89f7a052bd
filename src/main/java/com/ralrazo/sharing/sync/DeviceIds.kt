package com.ralrazo.sharing.sync

import java.security.MessageDigest

/** The short ids devices are reported and scanned by, derived from their signing keys. */
object DeviceIds {
    /** The id of the device whose signing key is [hex]: the first 16 bytes of its SHA-256, in hex. */
    fun fromPublicKeyHex(hex: String): String =
        MessageDigest.getInstance("SHA-256").digest(hex.lowercase().encodeToByteArray())
            .take(16).joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
}
