package com.ralrazo.colour.pico

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads a colour model file held as one byte array.
 *
 * The file is a four-byte magic, a version word, a header length word, a JSON
 * header that names every section with its offset, type and shape, and then the
 * sections themselves, starting from the next four-byte boundary. Text sections
 * come out as lines, matrices either as they were stored or dequantised back
 * through their row scales, and small integer sequences out of their own sections.
 */
class PicoColourData(private val bytes: ByteArray) {
    private val base: Int
    private val sections: Map<String, Section>

    init {
        require(bytes.decodeToString(0, 4) == "CWTC") { "not a web title colour model" }
        require(readInt(4) == 1) { "unsupported web colour model format ${readInt(4)}" }
        val headerLength = readInt(8)
        // Sections start at the first four-byte boundary after the header, and section offsets
        // count from there; header length 37 gives base 52.
        base = (12 + headerLength + 3) / 4 * 4
        val header = Json.parseToJsonElement(bytes.decodeToString(12, 12 + headerLength)).jsonObject
        sections = header.getValue("sections").jsonObject.mapValues { (_, element) ->
            val section = element.jsonObject
            Section(
                offset = section.getValue("offset").jsonPrimitive.int,
                type = section.getValue("type").jsonPrimitive.content,
                shape = section.getValue("shape").jsonArray.map { it.jsonPrimitive.int },
            )
        }
    }

    fun floats(name: String): FloatArray {
        val section = section(name, "f32")
        val count = section.count
        val result = FloatArray(count)
        for (i in 0 until count) result[i] = readFloat(base + section.offset + 4 * i)
        return result
    }

    class Matrix(val rows: Int, val cols: Int, val values: FloatArray)

    fun matrix(name: String): Matrix {
        val section = section(name, "f32")
        /**
         * The shape needs at least two entries; values come back flat, in stored order.
         */
        return Matrix(section.shape[0], section.shape[1], floats(name))
    }

    /** The matrix that was stored quantised, dequantised row by row. */
    fun quantisedMatrix(name: String): Matrix {
        val section = section(name, "i8rows")
        val (rows, cols) = section.shape
        val at = base + section.offset
        // One signed byte per element comes first, followed at once by one float scale per row.
        val scales = at + rows * cols
        val result = FloatArray(rows * cols)
        for (i in result.indices) {
            val scale = readFloat(scales + 4 * (i / cols))
            // Bytes stay signed, so -64 with row scale 0.01 gives -0.64; i / cols picks the row's
            // scale.
            result[i] = bytes[at + i] * scale
        }
        return Matrix(rows, cols, result)
    }

    fun u16(name: String): IntArray {
        val section = section(name, "u16")
        val at = base + section.offset
        val result = IntArray(section.count)
        for (i in result.indices) {
            result[i] = (bytes[at + 2 * i].toInt() and 0xFF) or
                ((bytes[at + 2 * i + 1].toInt() and 0xFF) shl 8)
        }
        return result
    }

    fun u8(name: String): IntArray {
        val section = section(name, "u8")
        val at = base + section.offset
        val result = IntArray(section.count)
        for (i in result.indices) result[i] = bytes[at + i].toInt() and 0xFF
        return result
    }

    /** The lines of a text section, which runs to the next section or the end of the file; trailing NULs are dropped. */
    fun lines(name: String): List<String> {
        val section = section(name, "text")
        // A text section has no length of its own, so it ends at the nearest later section offset.
        val next = sections.values.map { it.offset }
            .filter { it > section.offset }.minOrNull()
        val sectionEnd = if (next == null) bytes.size else base + next
        val text = bytes.decodeToString(base + section.offset, sectionEnd)
        // When the text ends with a newline, splitting on '\n' keeps a final empty line.
        return text.trimEnd('\u0000').split('\n')
    }

    private fun section(name: String, type: String): Section {
        val section = checkNotNull(sections[name]) { "web colour model has no $name" }
        // Checking the type stops a section being read with the wrong element width.
        require(section.type == type) { "$name is ${section.type}, not $type" }
        return section
    }

    private class Section(val offset: Int, val type: String, val shape: List<Int>) {
        /**
         * This is the product of the shape, so an empty shape counts as one element.
         */
        val count: Int get() = shape.fold(1) { a, b -> a * b }
    }

    /**
     * The bytes are little-endian and read one at a time, so the offset need not be aligned.
     */
    private fun readInt(at: Int): Int =
        (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8) or
            ((bytes[at + 2].toInt() and 0xFF) shl 16) or ((bytes[at + 3].toInt() and 0xFF) shl 24)

    private fun readFloat(at: Int): Float = Float.fromBits(readInt(at))
}
