package com.example.cal.rules.utils.season

import com.example.cal.rules.utils.easter.EasterDay
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * A season of the church year, written in rules as its [token] (and `token(ORTHODOX)` for the
 * Orthodox reckoning). [spanIn] gives the days of the season that starts in a year.
 */
enum class Season(val token: String, val readable: String) {
    LENT("LENT", "Lent"),
    ADVENT("ADVENT", "Advent"),
    HOLY_WEEK("HOLY_WEEK", "Holy Week"),
    EASTERTIDE("EASTERTIDE", "Eastertide"),
    CHRISTMASTIDE("CHRISTMASTIDE", "Christmastide");

    /** The first and last day of this season starting in [year]. */
    fun spanIn(year: Int, orthodox: Boolean = false): Pair<LocalDate, LocalDate> {
        val easter = EasterDay.easterSunday(year, orthodox)
        return when (this) {
            // Western Lent runs from Ash Wednesday to Holy Saturday; Great Lent from Clean Monday
            // to the Friday before Lazarus Saturday.
            LENT -> if (orthodox) easter.minus(48, DateTimeUnit.DAY) to easter.minus(9, DateTimeUnit.DAY)
            else easter.minus(46, DateTimeUnit.DAY) to easter.minus(1, DateTimeUnit.DAY)
            // The Orthodox Nativity Fast, 15 November to 24 December of the Julian calendar.
            ADVENT -> if (orthodox) LocalDate(year, 11, 15).plus(julianGap(year), DateTimeUnit.DAY) to LocalDate(year, 12, 24).plus(julianGap(year), DateTimeUnit.DAY)
            else {
                val christmas = LocalDate(year, 12, 25)
                var sunday = christmas.minus(1, DateTimeUnit.DAY)
                while (sunday.dayOfWeek != DayOfWeek.SUNDAY) sunday = sunday.minus(1, DateTimeUnit.DAY)
                sunday.minus(21, DateTimeUnit.DAY) to LocalDate(year, 12, 24)
            }
            HOLY_WEEK -> easter.minus(7, DateTimeUnit.DAY) to easter.minus(1, DateTimeUnit.DAY)
            EASTERTIDE -> easter to easter.plus(49, DateTimeUnit.DAY)
            CHRISTMASTIDE -> {
                val gap = if (orthodox) julianGap(year) else 0
                LocalDate(year, 12, 25).plus(gap, DateTimeUnit.DAY) to LocalDate(year + 1, 1, 5).plus(gap, DateTimeUnit.DAY)
            }
        }
    }

    companion object {
        /** Days the Julian calendar runs behind the Gregorian one in [year]. */
        private fun julianGap(year: Int): Int = year / 100 - year / 400 - 2

        fun fromToken(token: String): Season? = entries.firstOrNull { it.token == token }
    }
}
