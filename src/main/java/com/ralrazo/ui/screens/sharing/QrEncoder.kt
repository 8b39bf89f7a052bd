package com.ralrazo.ui.screens.sharing

/**
 * A dependency-free QR encoder covering versions 1–10 (21–57 modules), byte mode, across two
 * error-correction levels:
 * - [Level.M] — the default.
 * - [Level.H] — more redundancy at the cost of a lower byte capacity.
 */
object QrEncoder {

    /** Error-correction level; [formatBits] are its two bits in the format information. */
    enum class Level(internal val formatBits: Int) { M(0b00), H(0b10) }

    /**
     * Encodes [text] as a byte-mode QR code at the requested [level]. A payload too large for a
     * version-10 code at that level returns null rather than a truncated code.
     */
    fun encode(text: String, level: Level = Level.M): QrCode? {
        val data = text.encodeToByteArray()
        val specs = when (level) {
            Level.M -> SPECS
            Level.H -> SPECS_H
        }
        // A null here is how a payload too large for version 10 at this level yields null from
        // encode.
        val version = versionFor(data.size, specs) ?: return null
        val spec = specs.getValue(version)
        val codewords = interleave(payload(data, spec), spec)
        return draw(version, codewords, level)
    }

    // -- payload bit-stream ---------------------------------------------------

    private fun payload(data: ByteArray, spec: Spec): ByteArray {
        val bits = BitBuffer()
        bits.append(BYTE_MODE, 4)
        // The count field is 8 bits below version 10 and 16 from version 10. versionFor must use
        // the same widths or its capacity check is off.
        bits.append(data.size, if (spec.version >= 10) 16 else 8)
        for (b in data) bits.append(b.toInt() and 0xFF, 8)
        val capacity = spec.dataCodewords * 8
        // The terminator is up to four zero bits and is shortened when the data nearly fills
        // capacity. versionFor already ensures the mode, count and data bits fit, so this width is
        // never negative.
        bits.append(0, minOf(4, capacity - bits.size))           // terminator
        while (bits.size % 8 != 0) bits.append(0, 1)             // pad to byte boundary
        val stream = bits.toByteArray()
        val out = ByteArray(spec.dataCodewords)
        for (i in out.indices) {
            out[i] = when {
                // Unused codewords alternate 0xEC, 0x11, always starting with 0xEC.
                i < stream.size -> stream[i]
                (i - stream.size) % 2 == 0 -> PAD_EVEN.toByte()
                else -> PAD_ODD.toByte()
            }
        }
        return out
    }

    /** Splits data into its blocks, appends each block's RS codewords, and interleaves them. */
    private fun interleave(data: ByteArray, spec: Spec): ByteArray {
        val blocks = ArrayList<ByteArray>()
        val ecBlocks = ArrayList<ByteArray>()
        var offset = 0
        // Data is cut into consecutive blocks, group 1 first, then group 2.
        for (size in spec.blockSizes()) {
            val block = data.copyOfRange(offset, offset + size)
            offset += size
            blocks += block
            ecBlocks += ReedSolomon.encode(block, spec.ecPerBlock)
        }
        val result = ByteArray(spec.totalCodewords)
        var i = 0
        val maxData = blocks.maxOf { it.size }
        // Data is taken column by column across blocks. Shorter group-1 blocks drop out of the
        // last column. For version 8 M (2×38 + 2×39), column 38 comes only from the two 39-byte
        // blocks.
        for (c in 0 until maxData) for (b in blocks) if (c < b.size) result[i++] = b[c]
        // All EC blocks share one length, so no block is skipped here.
        for (c in 0 until spec.ecPerBlock) for (b in ecBlocks) result[i++] = b[c]
        return result
    }

    // -- module placement -----------------------------------------------------

    private fun draw(version: Int, codewords: ByteArray, level: Level): QrCode {
        // Version 1 gives 21 modules and version 10 gives 57.
        val size = 17 + 4 * version
        val m = Array(size) { BooleanArray(size) }      // false = light, true = dark
        val reserved = Array(size) { BooleanArray(size) }

        fun set(x: Int, y: Int, dark: Boolean) {
            m[y][x] = dark
            reserved[y][x] = true
        }

        // Finder patterns + 1-module separators.
        for ((ox, oy) in listOf(0 to 0, size - 7 to 0, 0 to size - 7)) {
            // The range -1..7 covers the 7×7 finder plus its one-module separator ring. Ring cells
            // that fall off the grid are skipped.
            for (dy in -1..7) for (dx in -1..7) {
                val x = ox + dx; val y = oy + dy
                if (x !in 0 until size || y !in 0 until size) continue
                val dark = dx in 0..6 && dy in 0..6 && (dx == 0 || dx == 6 || dy == 0 || dy == 6 || (dx in 2..4 && dy in 2..4))
                set(x, y, dark)
            }
        }
        // Timing patterns.
        for (i in 8 until size - 8) {
            set(i, 6, i % 2 == 0)
            set(6, i, i % 2 == 0)
        }
        // Alignment patterns.
        val centres = ALIGNMENT[version] ?: emptyList()
        for (cy in centres) for (cx in centres) {
            // A centre at 6 paired with 6 or with the last centre lies on a finder pattern.
            if (isNearFinder(cx, cy, size)) continue     // skip the three that collide with finder patterns
            for (dy in -2..2) for (dx in -2..2) {
                val dark = dx == -2 || dx == 2 || dy == -2 || dy == 2 || (dx == 0 && dy == 0)
                set(cx + dx, cy + dy, dark)
            }
        }
        // Dark module (8, size - 8) — always dark — and reserve the format-info areas.
        set(8, size - 8, true)
        reserveFormat(reserved, size, version)

        placeData(m, reserved, size, codewords)

        // Mask selection — minimise the score across all eight patterns.
        val mask = (0..7).minBy { mm ->
            val tmp = Array(size) { y -> BooleanArray(size) { x -> m[y][x] } }
            applyMask(tmp, size, mm)
            // Format bits are written before scoring because those modules count towards the
            // penalty.
            writeFormat(tmp, size, mm, level)
            Penalty.score(tmp, size)
        }
        applyMask(m, size, mask)
        writeFormat(m, size, mask, level)
        if (version >= 7) writeVersion(m, size, version)

        return QrCode.of(size) { x, y -> m[y][x] }
    }

    /** True for alignment centres that would overlap a finder pattern. */
    private fun isNearFinder(cx: Int, cy: Int, size: Int): Boolean =
        (cx <= 8 && cy <= 8) || (cx >= size - 9 && cy <= 8) || (cx <= 8 && cy >= size - 9)

    /** Marks the format-info strips and, from version 7, the version blocks as reserved. */
    private fun reserveFormat(reserved: Array<BooleanArray>, size: Int, version: Int) {
        for (i in 0..8) { reserved[8][i] = true; reserved[i][8] = true }
        for (i in 0 until 8) { reserved[8][size - 1 - i] = true; reserved[size - 1 - i][8] = true }
        if (version >= 7) for (i in 0 until 18) {
            reserved[i / 3][size - 11 + i % 3] = true; reserved[size - 11 + i % 3][i / 3] = true
        }
    }

    /** Zig-zags data bits from the bottom-right, skipping the timing column and reserved modules. */
    private fun placeData(m: Array<BooleanArray>, reserved: Array<BooleanArray>, size: Int, codewords: ByteArray) {
        var bitIndex = 0
        val totalBits = codewords.size * 8
        var right = size - 1
        var upward = true
        while (right > 0) {
            // Skipping column 6 shifts the pairing, so the columns left of it form pairs (5,4),
            // (3,2), (1,0).
            if (right == 6) right-- // skip the vertical timing column
            for (step in 0 until size) {
                val y = if (upward) size - 1 - step else step
                for (dx in 0..1) {
                    val x = right - dx
                    if (reserved[y][x]) continue
                    // Modules left over once all codewords are placed stay light.
                    val dark = bitIndex < totalBits &&
                        (codewords[bitIndex / 8].toInt() shr (7 - bitIndex % 8)) and 1 == 1
                    m[y][x] = dark
                    bitIndex++
                }
            }
            right -= 2
            upward = !upward
        }
    }

    // -- masking, penalty, format, version ------------------------------------

    private fun applyMask(m: Array<BooleanArray>, size: Int, mask: Int) {
        // Only the data region is toggled; function patterns keep their values.
        for ((x, y) in dataCells(m, size)) if (maskAt(mask, x, y)) m[y][x] = !m[y][x]
    }

    private fun maskAt(mask: Int, x: Int, y: Int): Boolean = when (mask) {
        0 -> (x + y) % 2 == 0
        1 -> y % 2 == 0
        2 -> x % 3 == 0
        3 -> (x + y) % 3 == 0
        4 -> (y / 2 + x / 3) % 2 == 0
        5 -> (x * y) % 2 + (x * y) % 3 == 0
        6 -> ((x * y) % 2 + (x * y) % 3) % 2 == 0
        else -> ((x + y) % 2 + (x * y) % 3) % 2 == 0
    }

    /** All modules that are part of the data region (never reserved), used by masking/penalty. */
    private fun dataCells(m: Array<BooleanArray>, size: Int): List<Pair<Int, Int>> {
        // The version is recovered from size, e.g. (57 - 17) / 4 = 10. This map must mark the same
        // modules draw reserves, or masking would flip function patterns.
        val isReserved = functionalMap(size, version = (size - 17) / 4)
        val cells = ArrayList<Pair<Int, Int>>()
        for (y in 0 until size) for (x in 0 until size) if (!isReserved[y][x]) cells += x to y
        return cells
    }

    private fun functionalMap(size: Int, version: Int): Array<BooleanArray> {
        val f = Array(size) { BooleanArray(size) }
        fun mark(x: Int, y: Int) {
            if (x in 0 until size && y in 0 until size) f[y][x] = true
        }
        for ((ox, oy) in listOf(0 to 0, size - 7 to 0, 0 to size - 7)) {
            for (dy in -1..7) for (dx in -1..7) mark(ox + dx, oy + dy)
        }
        for (i in 0 until size) { mark(i, 6); mark(6, i) }
        val centres = ALIGNMENT[version]
        if (centres != null) for (cy in centres) for (cx in centres) {
            if (isNearFinder(cx, cy, size)) continue
            for (dy in -2..2) for (dx in -2..2) mark(cx + dx, cy + dy)
        }
        // Format-info ring around the finders.
        for (i in 0..8) { mark(i, 8); mark(8, i) }
        for (i in 0 until 8) { mark(size - 1 - i, 8); mark(8, size - 1 - i) }
        if (version >= 7) for (i in 0 until 18) {
            mark(size - 11 + i % 3, i / 3); mark(i / 3, size - 11 + i % 3)
        }
        return f
    }

    private fun writeFormat(m: Array<BooleanArray>, size: Int, mask: Int, level: Level) {
        // Five data bits: the level's two bits, then the mask number. For example, M with mask 5
        // gives 0b00101.
        val data = (level.formatBits shl 3) or mask
        var rem = data
        // Polynomial division by the format BCH generator 0b10100110111; after ten shifts the low
        // ten bits of rem are the remainder appended after the five data bits.
        repeat(10) { rem = (rem shl 1) xor ((rem shr 9) and 1) * 0b10100110111 }
        // The fixed XOR pattern means the all-zero data word (level M, mask 0) still yields a
        // strip with dark modules.
        val bits = ((data shl 10) or rem) xor 0b101010000010010

        fun bit(i: Int) = (bits shr i) and 1 == 1
        // Bits 14 down to 0 around the top-left finder.
        for (i in 0..14) {
            val on = bit(14 - i)
            val x1: Int; val y1: Int
            when {
                // Index 6 jumps to x = 7, and indices from 9 onward skip row 6, so the vertical
                // and horizontal timing lines are never overwritten.
                i < 6 -> { x1 = i; y1 = 8 }
                i == 6 -> { x1 = 7; y1 = 8 }
                i == 7 -> { x1 = 8; y1 = 8 }
                i == 8 -> { x1 = 8; y1 = 7 }
                else -> { x1 = 8; y1 = 14 - i }
            }
            // mirror into the second copy (bottom-left + top-right)
            val x2: Int; val y2: Int
            when {
                // The first seven bits run up column 8 from the bottom edge. The rest run along
                // row 8 towards the right edge, starting at x = size-8.
                i < 7 -> { x2 = 8; y2 = size - 1 - i }
                i == 7 -> { x2 = size - 8; y2 = 8 }
                else -> { x2 = size - 15 + i; y2 = 8 }
            }
            m[y1][x1] = on
            m[y2][x2] = on
        }
    }

    private fun writeVersion(m: Array<BooleanArray>, size: Int, version: Int) {
        var rem = version
        // Same division with the 13-bit version generator. Version 7 gives six version bits plus a
        // 12-bit remainder, 18 bits in all.
        repeat(12) { rem = (rem shl 1) xor ((rem shr 11) and 1) * 0b1111100100101 }
        val bits = (version shl 12) or rem
        for (i in 0 until 18) {
            val on = (bits shr i) and 1 == 1
            // a runs over rows 0..5 and b over the three columns size-11..size-9. At version 7
            // (size 45) those columns are 34..36.
            val a = i / 3; val b = size - 11 + i % 3
            m[a][b] = on          // top-right block
            m[b][a] = on          // bottom-left block (transpose)
        }
    }

    private fun versionFor(byteCount: Int, specs: Map<Int, Spec>): Int? {
        for (v in 1..10) {
            val spec = specs.getValue(v)
            // This must match the count-field width used in payload.
            val lengthBits = if (v >= 10) 16 else 8
            // Four mode bits plus the count field plus the data. The terminator need not fit,
            // since payload shortens it.
            val needBits = 4 + lengthBits + byteCount * 8
            if (needBits <= spec.dataCodewords * 8) return v
        }
        return null
    }

    // -- block / codeword tables ----------------------------------------------

    private class Spec(
        val version: Int,
        val totalCodewords: Int,
        val ecPerBlock: Int,
        val group1Blocks: Int,
        val group1Size: Int,
        val group2Blocks: Int = 0,
        val group2Size: Int = 0,
    ) {
        /**
         * For version 10 M, 4×43 + 1×44 = 216 data codewords. Five blocks × 26 EC codewords add
         * 130, giving 346 in total.
         */
        val dataCodewords = group1Blocks * group1Size + group2Blocks * group2Size
        fun blockSizes(): List<Int> =
            List(group1Blocks) { group1Size } + List(group2Blocks) { group2Size }
    }

    // Versions 1–10, error-correction level M.
    private val SPECS = mapOf(
        1 to Spec(1, 26, 10, 1, 16),
        2 to Spec(2, 44, 16, 1, 28),
        3 to Spec(3, 70, 26, 1, 44),
        4 to Spec(4, 100, 18, 2, 32),
        5 to Spec(5, 134, 24, 2, 43),
        6 to Spec(6, 172, 16, 4, 27),
        7 to Spec(7, 196, 18, 4, 31),
        8 to Spec(8, 242, 22, 2, 38, 2, 39),
        9 to Spec(9, 292, 22, 3, 36, 2, 37),
        10 to Spec(10, 346, 26, 4, 43, 1, 44),
    )

    // Versions 1–10, error-correction level H (ISO/IEC 18004).
    private val SPECS_H = mapOf(
        1 to Spec(1, 26, 17, 1, 9),
        2 to Spec(2, 44, 28, 1, 16),
        3 to Spec(3, 70, 22, 2, 13),
        4 to Spec(4, 100, 16, 4, 9),
        5 to Spec(5, 134, 22, 2, 11, 2, 12),
        6 to Spec(6, 172, 28, 4, 15),
        7 to Spec(7, 196, 26, 4, 13, 1, 14),
        8 to Spec(8, 242, 26, 4, 14, 2, 15),
        9 to Spec(9, 292, 24, 4, 12, 4, 13),
        10 to Spec(10, 346, 28, 6, 15, 2, 16),
    )

    // Centre coordinates of alignment patterns, per version.
    private val ALIGNMENT = mapOf(
        2 to listOf(6, 18),
        3 to listOf(6, 22),
        4 to listOf(6, 26),
        5 to listOf(6, 30),
        6 to listOf(6, 34),
        7 to listOf(6, 22, 38),
        8 to listOf(6, 24, 42),
        9 to listOf(6, 26, 46),
        10 to listOf(6, 28, 50),
    )

    private const val BYTE_MODE = 0b0100
    private const val PAD_EVEN = 0xEC
    private const val PAD_ODD = 0x11
}
