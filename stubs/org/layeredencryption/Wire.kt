// Stands in for the outside layered-encryption library's byte layout: length-prefixed fields, as
// its keys, logs and frames are written.
package org.layeredencryption

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/** Writes fields one after another, each byte field prefixed with its length. */
class WireWriter {
    private val bytes = ByteArrayOutputStream()
    private val out = DataOutputStream(bytes)

    fun bytes(value: ByteArray) = apply { out.writeInt(value.size); out.write(value) }
    fun text(value: String) = bytes(value.encodeToByteArray())
    fun int(value: Int) = apply { out.writeInt(value) }
    fun long(value: Long) = apply { out.writeLong(value) }

    fun done(): ByteArray = bytes.toByteArray()
}

/** Reads what a [WireWriter] wrote, in the same order; throws [IOException] on bytes that do not fit. */
class WireReader(data: ByteArray) {
    private val input = DataInputStream(ByteArrayInputStream(data))

    fun bytes(): ByteArray {
        val size = input.readInt()
        if (size < 0 || size > input.available()) throw IOException("field of $size bytes does not fit")
        return ByteArray(size).also(input::readFully)
    }

    fun text(): String = bytes().decodeToString()
    fun int(): Int = input.readInt()
    fun long(): Long = input.readLong()
    fun atEnd(): Boolean = input.available() == 0
}

/** Lowercase hex of these bytes. */
fun ByteArray.toHex(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

/** Bytes of a hex string; throws [IllegalArgumentException] on anything else. */
fun String.hexBytes(): ByteArray {
    require(length % 2 == 0 && all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) { "not hex" }
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
