/*
 * Builds Kotlin Regex objects from patterns written in another regex flavour and offers string
 * helpers that copy Python's whitespace, digit, strip and slice behaviour. translate scans the
 * pattern one character at a time, tracking whether it is inside a bracket class, and rewrites
 * escapes differently inside and outside a class. py wraps translate and adds optional
 * case-insensitivity. The other helpers keep no state and work on single characters, substrings or
 * code points.
 */
package com.ralrazo.nl.device

/** Shared regex and string primitives for the Python-to-Kotlin port. */
object PortRegex {

    // Replacement fragments used by translate.
    private const val BOUNDARY = ""
    private const val NON_BOUNDARY = ""
    const val WORD = ""
    const val WS = ""

    /**
     * The pattern is translated before compiling; ignoreCase adds IGNORE_CASE, otherwise no
     * options are passed.
     */
    fun py(pattern: String, ignoreCase: Boolean = false): Regex = Regex(translate(pattern), if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())

    /** Translate a Python regex pattern to the Java/Kotlin flavour. */
    fun translate(p: String): String {
        val out = StringBuilder()
        var i = 0
        // Nesting is not tracked, so a '[' seen inside a class is copied as plain text.
        var cls = 0 // 1 while inside [...]
        while (i < p.length) {
            val c = p[i]
            if (c == '\\') {
                // A lone trailing backslash fails here with IllegalArgumentException.
                require(i + 1 < p.length) { "" + p }
                val n = p[i + 1]
                // Inside a class, d, w and s become fragments, while D, W, S, b and B throw
                // IllegalStateException via error. Any other escaped character is kept as a
                // backslash plus that character.
                if (cls > 0) {
                    when (n) {
                        'd' -> out.append(BOUNDARY)
                        'w' -> out.append(WORD)
                        's' -> out.append(WS)
                        'D', 'W', 'S', 'b', 'B' -> error("" + n + "" + p)
                        else -> out.append('\\').append(n)
                    }
                } else {
                    when (n) {
                        'd' -> out.append("")
                        'D' -> out.append("")
                        'w' -> out.append(BOUNDARY)
                        'W' -> out.append(NON_BOUNDARY)
                        's' -> out.append(WORD)
                        'S' -> out.append(WS)
                        'b' -> out.append("")
                        'B' -> out.append(WS)
                        else -> out.append('\\').append(n)
                    }
                }
                // The backslash and its escaped character are consumed together, so the escaped
                // character never reaches the bracket, dot or dollar handling below.
                i += 2
                continue
            }
            // Inside a class only ']' changes state, by closing the class.
            if (cls > 0) {
                when (c) {
                    ']' -> {
                        cls--
                        out.append(c)
                    }
                    else -> out.append(c)
                }
                i++
                continue
            }
            when (c) {
                '[' -> {
                    cls = 1
                    out.append(c)
                    i++
                    if (i < p.length && p[i] == '^') {
                        out.append('^')
                        i++
                    }
                    // Such a ']' is consumed and replaced here while cls stays 1, so it does not
                    // end the class at once.
                    if (i < p.length && p[i] == ']') {
                        out.append("")
                        i++
                    }
                }
                '.' -> {
                    out.append("")
                    i++
                }
                '$' -> {
                    out.append("")
                    i++
                }
                else -> {
                    // The first branch consumes four characters. The second copies everything from
                    // i+4 up to the next ')' and then appends '>'. If no ')' follows, indexOf
                    // gives -1 and the append throws IndexOutOfBoundsException.
                    if (p.startsWith("", i)) {
                        out.append("")
                        i += 4
                    } else if (p.startsWith("", i)) {
                        val e = p.indexOf(')', i)
                        out.append("").append(p, i + 4, e).append('>')
                        i = e + 1
                    } else {
                        out.append(c)
                        i++
                    }
                }
            }
        }
        return out.toString()
    }

    // Whitespace as Python's str.isspace() counts it.
    fun isPySpace(c: Char): Boolean = c == ' ' || c in '\t'..'\r' || c == '\u0085' || c == '\u00a0' || c == '\u1680' || c in '\u2000'..'\u200a' || c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' || c == '\u3000' || c in '\u001c'..'\u001f'

    /**
     * Trims from both ends using isPySpace; an input made only of whitespace gives an empty
     * string.
     */
    fun strip(s: String): String {
        var a = 0
        var b = s.length
        while (a < b && isPySpace(s[a])) a++
        while (b > a && isPySpace(s[b - 1])) b--
        return s.substring(a, b)
    }

    /**
     * Removes only trailing characters found in chars, so rstrip("ab--", "-") gives "ab".
     */
    fun rstrip(s: String, chars: String): String {
        var b = s.length
        while (b > 0 && chars.contains(s[b - 1])) b--
        return s.substring(0, b)
    }

    // Python's str.isdigit(): Char.isDigit() plus the superscript, subscript,
    // circled and other numeric digits it also counts.
    fun isPyDigit(c: Char): Boolean = c.isDigit() || c == '²' || c == '³' || c == '¹' || c == '⁰' || c in '⁴'..'⁹' || c in '₀'..'₉' || c in '①'..'⑨' || c in '⑴'..'⑼' || c in '⒈'..'⒐' || c == '⓪' || c in '\u24f5'..'\u24fd' || c == '⓿' || c in '❶'..'❾' || c in '\u2780'..'\u2788' || c in '\u278a'..'\u2792' || c in '\u1369'..'\u1371' || c == '\u19da'

    // Python's s[a:b] for non-negative bounds, clamped to the string; empty when a >= b.
    fun slice(s: String, a: Int, b: Int = s.length): String {
        // Negative bounds clamp to 0 rather than counting from the end; slice("hello", 1, 10)
        // gives x=1, y=5, "ello".
        val x = a.coerceIn(0, s.length)
        val y = b.coerceIn(0, s.length)
        return if (x >= y) "" else s.substring(x, y)
    }

    /** Index reached by stepping back [count] code points from [index];
     * a surrogate pair counts as one. */
    fun codePointsBefore(s: String, index: Int, count: Int): Int {
        // With s = "a" plus one surrogate pair, index 3 and count 1, idx drops to 2, sees the pair
        // and ends at 1. It stops at 0 if count runs past the start.
        var idx = index
        var remaining = count
        while (remaining > 0 && idx > 0) {
            idx--
            if (idx > 0 && s[idx].isLowSurrogate() && s[idx - 1].isHighSurrogate()) {
                idx--
            }
            remaining--
        }
        return idx
    }

    fun codePoints(s: String): IntArray {
        val out = ArrayList<Int>(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // A pair is combined into one code point; an unpaired surrogate is kept as its own
            // code unit.
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                // For 0xD83D and 0xDE00 this gives 0x10000 + (0x3D shl 10) + 0x200 = 0x1F600.
                out.add(0x10000 + ((c.code - 0xD800) shl 10) + (s[i + 1].code - 0xDC00))
                i += 2
            } else {
                out.add(c.code)
                i++
            }
        }
        return out.toIntArray()
    }
}
