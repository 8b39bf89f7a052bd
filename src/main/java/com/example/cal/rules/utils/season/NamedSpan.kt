package com.example.cal.rules.utils.season

import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlinx.datetime.toKotlinLocalDate

/**
 * A named span of days kept by a faith, written in rules as its [token], or `token(FORM)` for
 * one of its [forms]. Each form (the plain one under the `null` key) maps to its length in days.
 */
enum class NamedSpan(val token: String, val readable: String, val forms: Map<String?, Int>) {
    /** The ninth month of the Islamic (Umm al-Qura) calendar; its length is that of the month. */
    RAMADAN("RAMADAN", "Ramadan", mapOf(null to 30)),

    /** Pesach from 15 Nisan: eight days, seven in Israel. */
    PASSOVER("PASSOVER", "Passover", mapOf(null to 8, "ISRAEL" to 7));

    /** The first and last day of this span starting in Gregorian [year], or null when none does. */
    fun spanIn(year: Int, form: String?): Pair<LocalDate, LocalDate>? {
        val length = forms[form] ?: return null
        return when (this) {
            RAMADAN -> ramadanIn(year)
            PASSOVER -> passover(year).let { it to it.plus(length - 1, DateTimeUnit.DAY) }
        }
    }

    companion object {
        fun fromToken(token: String): NamedSpan? = entries.firstOrNull { it.token == token }

        private fun ramadanIn(year: Int): Pair<LocalDate, LocalDate>? = runCatching {
            val mid = HijrahDate.from(java.time.LocalDate.of(year, 7, 1))
            val hijriYear = mid.get(ChronoField.YEAR)
            // The Ramadan that starts in this Gregorian year is of this Hijri year or the next.
            listOf(hijriYear - 1, hijriYear, hijriYear + 1).map { y ->
                val first = HijrahDate.of(y, 9, 1)
                val last = first.with(ChronoField.DAY_OF_MONTH, first.lengthOfMonth().toLong())
                java.time.LocalDate.from(first).toKotlinLocalDate() to java.time.LocalDate.from(last).toKotlinLocalDate()
            }.firstOrNull { it.first.year == year }
        }.getOrNull()

        /** 15 Nisan of the Hebrew year whose Passover falls in Gregorian [year] (Gauss's rule). */
        private fun passover(year: Int): LocalDate {
            val a = (12 * year + 12) % 19
            val b = year % 4
            val q = -1.904412361576 + 1.554241796621 * a + 0.25 * b - 0.003177794022 * year
            val j = q.toInt().let { if (q < 0 && q != it.toDouble()) it - 1 else it }
            val fraction = q - j
            val c = (j + 3 * year + 5 * b + 1).mod(7)
            var day = j
            if (c == 2 || c == 4 || c == 6) day += 1
            else if (c == 1 && a > 6 && fraction >= 0.632870370) day += 2
            else if (c == 0 && a > 11 && fraction >= 0.897723765) day += 1
            // Counted in March of the Julian calendar; moved onto the Gregorian one.
            val gap = year / 100 - year / 400 - 2
            return LocalDate(year, 3, 1).plus(day + 21 + gap, DateTimeUnit.DAY)
        }
    }
}
