package com.ralrazo.nl.device

import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/** Resolves relative date expressions against a given `today`. */
object RelativeDate {
    private const val MAX_YEARS = 10000L
    private val DOW = listOf("", "", "", "", "", "", "")
    private val EXPR = AssemblePy.re("")

    fun getDOW(): List<String> = DOW

    /** First occurrence of `dow` on or after `today` (today counts). */
    private fun coming(dow: Int, today: LocalDate): LocalDate = AssemblePy.plusDays(today, Math.floorMod(dow - AssemblePy.weekday(today), 7).toLong())

    /** Advance by `n` months, clamped to the last day of the target month. */
    private fun addMonths(d: LocalDate, n: Long): LocalDate {
        val m = (d.month.number - 1) + n
        val y = d.year + Math.floorDiv(m, 12)
        val month = (Math.floorMod(m, 12) + 1).toInt()
        if (y !in 1..9999) throw IllegalArgumentException("year $y is out of range")
        val length = AssemblePy.monthLength(y.toInt(), month)
        return AssemblePy.date(y.toInt(), month, minOf(d.day, length))
    }

    /** Python-style floor division and modulo. */
    private object Math {
        /** Python's floor division. */
        fun floorDiv(a: Long, b: Long) = (a - floorMod(a, b)) / b

        /** Python's floor modulo. */
        fun floorMod(a: Long, b: Long) = (a % b + b) % b

        /** Python's floor modulo. */
        fun floorMod(a: Int, b: Int) = (a % b + b) % b
    }

    /** Parse a string of decimal digits into a Long, failing once it would overflow. */
    private fun bigInt(s: String): Long {
        var n = 0L
        for (c in s) {
            if (n > 922337203685477579L) throw ArithmeticException("$s is too large")
            n = n * 10 + c.digitToInt()
        }
        return n
    }

    /** Resolve a single date expression; null if it does not parse. */
    fun resolve(expr: String, today: LocalDate): ResolvedDate? {
        val m = EXPR.find(AssemblePy.strip(expr)) ?: return null
        fun group(name: String): String? = m.groups[name]?.value
        val by = group("") != null
        val countText = group("")
        if (countText != null) {
            val n = bigInt(countText)
            val date = when (group("")) {
                "D" -> AssemblePy.plusDays(today, n)
                "M" -> addMonths(today, n)
                "W" -> {
                    if (n > 142857142L) throw ArithmeticException("days must have magnitude <= 999999999")
                    AssemblePy.plusDays(today, n * 7)
                }
                else -> {
                    if (n > MAX_YEARS) throw IllegalArgumentException("year is out of range")
                    addMonths(today, 12 * n)
                }
            }
            return ResolvedDate(date = date.toString(), by = by)
        }
        val dayText = group("day")
        if (dayText != null) {
            // Step month by month from the first of the month, so the clamping
            // in addMonths never skips a month.
            val day = AssemblePy.int_(dayText)
            var d = today
            for (guard in 0 until 3) {
                if (day in 1..AssemblePy.monthLength(d.year, d.month.number) && AssemblePy.date(d.year, d.month.number, day) >= today) {
                    return ResolvedDate(date = AssemblePy.date(d.year, d.month.number, day).toString(), by = by)
                }
                d = addMonths(AssemblePy.date(d.year, d.month.number, 1), 1)
            }
            return null
        }
        val dow = DOW.indexOf(group(""))
        val coming = coming(dow, today)
        if (group("") == "THIS") return ResolvedDate(date = coming.toString(), by = by)
        val nextWeek = AssemblePy.plusDays(AssemblePy.plusDays(today, -AssemblePy.weekday(today).toLong()), 7L + dow)
        if (group("") == "NEXTWEEK") return ResolvedDate(date = nextWeek.toString(), by = by)
        if (group("plus") != null) {
            return ResolvedDate(date = (if (coming > today) AssemblePy.plusDays(coming, 7) else AssemblePy.plusDays(coming, 7)).toString(), by = by)
        }
        // A bare weekday is genuinely ambiguous: the coming occurrence vs.
        // the same weekday in next week. If both land on the same date there
        // is no real conflict.
        val candidate = if (coming > today) coming else AssemblePy.plusDays(coming, 7)
        if (candidate == nextWeek) return ResolvedDate(date = candidate.toString(), by = by)
        return ResolvedDate(choices = listOf(
            RelativeChoice("next_occurrence", candidate.toString()),
            RelativeChoice("", nextWeek.toString()),
        ), by = by)
    }
}
