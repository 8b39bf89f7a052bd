package com.ralrazo.nl.device

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Python-style string, regex and date helpers.
 */
object AssemblePy {
    private const val WORD = ""
    private const val SPACE = ""
    private const val BOUNDARY = ""
    private const val END = ""

    /**
     * Builds a [Regex] from a Python-style [pattern]: the escapes `\b` `\d` `\s` `\w` are
     * rewritten, and so are `.` and `$` outside character classes; any other `\x` escape is
     * passed through unchanged.
     */
    fun re(pattern: String, ignoreCase: Boolean = false): Regex {
        val pat = StringBuilder()
        var inCharClass = false
        var g = 0
        while (g < pattern.length) {
            val c = pattern[g]
            if (c == '\\' && g + 1 < pattern.length) {
                val n = pattern[g + 1]
                when (n) {
                    'b' -> pat.append(BOUNDARY)
                    'd' -> pat.append(WORD)
                    's' -> pat.append(if (inCharClass) SPACE else SPACE)
                    'w' -> pat.append(if (inCharClass) WORD else WORD)
                    else -> {
                        pat.append(c).append(n)
                    }
                }
                g += 2
                continue
            }
            if (inCharClass) {
                if (c == ']') inCharClass = false
                pat.append(c)
            } else {
                when (c) {
                    '$' -> pat.append(END)
                    '.' -> pat.append(WORD)
                    '[' -> {
                        inCharClass = true
                        pat.append(c)
                    }
                    else -> pat.append(c)
                }
            }
            g++
        }
        val p = pat.toString()
        return if (ignoreCase) Regex(p, RegexOption.IGNORE_CASE)
        else Regex(p)
    }

    /** Characters of the whitespace set, plus U+2000..U+200A. */
    fun isSpace(c: Char): Boolean =
            "".contains(c) || c in '\u2000'..'\u200A'

    fun strip(text: String): String = text.trim { isSpace(it) }
    fun strip(text: String, chars: String): String = text.trim { it in chars }
    fun lstrip(text: String, chars: String): String = text.trimStart { it in chars }
    fun slice(text: String, start: Int, end: Int = text.length): String {
        val s = start.coerceIn(0, text.length)
        val e = end.coerceIn(0, text.length)
        return if (s >= e) "" else text.substring(s, e)
    }

    /** Stands in for `int(s)` on a string of decimal digits. */
    fun int_(text: String): Int {
        var v = 0L
        for (ch in text) {
            v = v * 10 + ch.digitToInt()
            if (v > Int.MAX_VALUE) throw ArithmeticException("$text is too large")
        }
        return v.toInt()
    }

    fun pad2(n: Int): String = if (n in 0..9) "0$n" else "$n"

    fun dateOrNull(year: Int, month: Int, day: Int) =
        if (year in 1..9999 && month in 1..12 && day in 1..monthLength(year, month))
            LocalDate(year, month, day)
        else null

    fun date(year: Int, month: Int, day: Int) =
        dateOrNull(year, month, day) ?: throw IllegalArgumentException("day is out of range for month: $year-$month-$day")

    fun monthLength(year: Int, month: Int) =
        when (month) {
            2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }

    /**
     * Proleptic-Gregorian calendar arithmetic; throws [ArithmeticException] when [n] is too
     * large or the result falls outside the years 1-9999.
     */
    fun plusDays(d: LocalDate, n: Long): LocalDate {
        if (n > 999_999_999 || n < -999_999_999) {
            throw ArithmeticException("days=$n; must have magnitude <= 999999999")
        }
        if (d.toEpochDays() + n !in MIN_EPOCH_DAY..MAX_EPOCH_DAY) {
            throw ArithmeticException("date value out of range")
        }
        return d.plus(DatePeriod(days = n.toInt()))
    }

    /** ISO weekday: Monday = 0 … Sunday = 6. */
    fun weekday(d: LocalDate) = d.dayOfWeek.ordinal

    /** Index reached by moving back [n] code points from [end], treating surrogate pairs as one. */
    fun codePointsBack(text: String, end: Int, n: Int): Int {
        var j = end
        var k = 0
        while (k < n && j > 0) {
            j--
            if (j > 0 && text[j].isLowSurrogate() && text[j - 1].isHighSurrogate()) {
                j--
            }
            k++
        }
        return j
    }

    private val MIN_EPOCH_DAY = LocalDate(1, 1, 1).toEpochDays()
    private val MAX_EPOCH_DAY = LocalDate(9999, 12, 31).toEpochDays()
}
