package com.ralrazo.nl.device

import kotlin.text.CharCategory
import kotlin.text.category

/**
 * Unicode code-point helpers. Kotlin string indexing is UTF-16, so non-BMP characters occupy two
 * chars. These helpers decode a string into code points, re-assemble substrings, and classify code
 * points.
 *
 * Note: a lone surrogate is kept as its own code point.
 */
object CodePoints {

    /** Decode a UTF-16 string into its Unicode code points. */
    fun of(s: String): IntArray {
        // Sized to the char count because a string never has more code points than UTF-16 units;
        // copyOf trims the unused tail.
        val out = IntArray(s.length)
        var n = 0
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (
                c.isHighSurrogate() &&
                i + 1 < s.length &&
                s[i + 1].isLowSurrogate()
            ) {
                // A valid pair combines into one code point, e.g. D83D DE00 gives 0x10000 + (0x3D
                // shl 10) + 0x200 = 0x1F600.
                out[n++] = 0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00)
                i += 2
            } else {
                // A BMP char or a lone surrogate is stored unchanged, so string(of(s)) returns s
                // exactly.
                out[n++] = c.code
                i++
            }
        }
        return out.copyOf(n)
    }

    /** Encode code points `[from, to)` back into a string. */
    fun string(cps: IntArray, from: Int = 0, to: Int = cps.size): String {
        val sb = StringBuilder()
        for (k in from until to) appendCodePoint(sb, cps[k])
        return sb.toString()
    }

    fun appendCodePoint(sb: StringBuilder, cp: Int) {
        // Lone surrogates from of() land here and are appended unchanged.
        if (cp < 0x10000) {
            sb.append(cp.toChar())
        } else {
            // 0x1F600 gives v = 0xF600, then 0xD83D (high) and 0xDC00 + 0x200 = 0xDE00 (low).
            val v = cp - 0x10000
            sb.append((0xD800 + (v shr 10)).toChar())
            sb.append((0xDC00 + (v and 0x3FF)).toChar())
        }
    }

    /** UTF-16 unit length of one code point when re-encoded (1 for BMP, 2 for astral). */
    fun utf16Len(cp: Int): Int = if (cp > 0xFFFF) 2 else 1

    /** Is code point `cp` whitespace? */
    fun isSpace(cp: Int): Boolean = SPACE.contains(cp)

    private val SPACE = intArrayOf(
        0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x1C, 0x1D, 0x1E, 0x1F, 0x20,
        0x85, 0xA0, 0x1680, 0x2000, 0x2001, 0x2002, 0x2003, 0x2004,
        0x2005, 0x2006, 0x2007, 0x2008, 0x2009, 0x200A, 0x2028, 0x2029,
        0x202F, 0x205F, 0x3000,
    )

    /** `[lo, hi]` ranges of code points that count as digits but are not decimal digits. */
    private val DIGIT_NOT_DECIMAL = intArrayOf(
        0xB2, 0xB3, 0xB9, 0xB9, // superscripts
        0x1369, 0x1371, // ethiopic digits
        0x19DA, 0x19DA, // new tai lue
        0x2070, 0x2070, // superscript 0
        0x2074, 0x2079, 0x2080, 0x2089, // superscript 4-9, subscript 0-9
        0x2460, 0x2468, 0x2474, 0x247C, 0x2488, 0x2490, // ①-⑨, ⑴-⑼, ⒈-⒐
        0x24EA, 0x24EA, 0x24F5, 0x24FD, 0x24FF, 0x24FF, // ⓪, ⓵-⓽, ⓿
        0x2776, 0x277E, 0x2780, 0x2788, 0x278A, 0x2792,
        0x10A40, 0x10A43, 0x10E60, 0x10E68, 0x11052, 0x1105A,
        0x1F100, 0x1F10A,
    )

    /** General category of a BMP code point; null outside the BMP. */
    private fun category(cp: Int): CharCategory? =
        if (cp in 0 until 0x10000) cp.toChar().category else null

    /** Python `isdecimal`: General_Category `Nd`. */
    fun isDecimal(cp: Int): Boolean =
        category(cp) == CharCategory.DECIMAL_DIGIT_NUMBER

    /** Python `isdigit`: `isdecimal` plus the compatibility digits enumerated above. */
    fun isDigit(cp: Int): Boolean {
        // category() returns null above 0xFFFF, so astral digits match only through the ranges in
        // the table.
        if (isDecimal(cp)) return true
        for (k in DIGIT_NOT_DECIMAL.indices step 2) {
            // The table holds inclusive [lo, hi] pairs, so it must keep an even length.
            if (cp >= DIGIT_NOT_DECIMAL[k] && cp <= DIGIT_NOT_DECIMAL[k + 1]) return true
        }
        return false
    }

    /** `isalpha` / `isalnum` by general category. */
    fun isAlpha(cp: Int): Boolean = when (category(cp)) {
        CharCategory.UPPERCASE_LETTER, CharCategory.LOWERCASE_LETTER,
        CharCategory.TITLECASE_LETTER, CharCategory.MODIFIER_LETTER,
        CharCategory.OTHER_LETTER -> true
        else -> false
    }

    /**
     * Astral code points are always false here because category() returns null for them.
     */
    fun isAlnum(cp: Int): Boolean = when {
        isAlpha(cp) -> true
        else -> when (category(cp)) {
            CharCategory.DECIMAL_DIGIT_NUMBER, CharCategory.LETTER_NUMBER,
            CharCategory.OTHER_NUMBER -> true
            else -> false
        }
    }

    /** `isupper`: there is a cased char and every cased char is upper (not lower/title). */
    fun isUpper(s: String): Boolean {
        // Empty or caseless input returns false. Chars are checked one UTF-16 unit at a time, so
        // surrogate halves count as caseless.
        var cased = false
        for (ch in s) {
            if (ch.isLowerCase() || ch.isTitleCase()) return false
            if (ch.isUpperCase()) cased = true
        }
        return cased
    }

    /** Python `str.split()` (whitespace-split, drop empties). */
    fun split(s: String): List<String> {
        val cps = of(s)
        val out = ArrayList<String>()
        // -1 means the scan is not inside a word.
        var start = -1
        for (k in cps.indices) {
            val ws = isSpace(cps[k])
            if (ws) {
                if (start >= 0) {
                    out.add(string(cps, start, k)); start = -1
                }
            } else if (start < 0) start = k
        }
        // Flushes a final word that has no trailing whitespace.
        if (start >= 0) out.add(string(cps, start, cps.size))
        return out
    }

    /** Python `str.strip()` on whitespace. */
    fun strip(s: String): String {
        val cps = of(s)
        var a = 0
        var b = cps.size
        while (a < b && isSpace(cps[a])) a++
        while (b > a && isSpace(cps[b - 1])) b--
        return string(cps, a, b)
    }

    /** `len(str)` in code points. */
    fun length(s: String): Int {
        // A valid pair counts as one and a lone surrogate counts as one, which matches of(s).size.
        var n = 0
        var i = 0
        while (i < s.length) {
            i += if (s[i].isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2
            else 1
            n++
        }
        return n
    }
}
