package com.example.cal.rules.utils.easter

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** The days set by Easter, each [offset] days from Easter Sunday; [name] is its rule argument. */
enum class EasterDay(val offset: Int, val readable: String) {
    SUNDAY(0, "Easter Sunday"),
    SHROVE_TUESDAY(-47, "Shrove Tuesday"),
    ASH_WEDNESDAY(-46, "Ash Wednesday"),
    CLEAN_MONDAY(-48, "Clean Monday"),
    MOTHERING_SUNDAY(-21, "Mothering Sunday"),
    LAZARUS_SATURDAY(-8, "Lazarus Saturday"),
    PALM_SUNDAY(-7, "Palm Sunday"),
    MAUNDY_THURSDAY(-3, "Maundy Thursday"),
    GOOD_FRIDAY(-2, "Good Friday"),
    HOLY_SATURDAY(-1, "Holy Saturday"),
    MONDAY(1, "Easter Monday"),
    ASCENSION(39, "Ascension Day"),
    PENTECOST(49, "Pentecost"),
    WHIT_MONDAY(50, "Whit Monday"),
    TRINITY_SUNDAY(56, "Trinity Sunday"),
    CORPUS_CHRISTI(60, "Corpus Christi");

    /** This day in [year], by the Western or the Orthodox reckoning of Easter. */
    fun inYear(year: Int, orthodox: Boolean = false): LocalDate =
        easterSunday(year, orthodox).plus(offset, DateTimeUnit.DAY)

    companion object {
        /** Easter Sunday of [year] as a Gregorian date, Western or Orthodox (Julian reckoning). */
        fun easterSunday(year: Int, orthodox: Boolean = false): LocalDate =
            if (orthodox) orthodoxEaster(year) else westernEaster(year)

        private fun westernEaster(year: Int): LocalDate {
            val a = year % 19
            val b = year / 100
            val c = year % 100
            val d = b / 4
            val e = b % 4
            val f = (b + 8) / 25
            val g = (b - f + 1) / 3
            val h = (19 * a + b - d - g + 15) % 30
            val i = c / 4
            val k = c % 4
            val l = (32 + 2 * e + 2 * i - h - k) % 7
            val m = (a + 11 * h + 22 * l) / 451
            val month = (h + l - 7 * m + 114) / 31
            val day = (h + l - 7 * m + 114) % 31 + 1
            return LocalDate(year, month, day)
        }

        private fun orthodoxEaster(year: Int): LocalDate {
            val a = year % 4
            val b = year % 7
            val c = year % 19
            val d = (19 * c + 15) % 30
            val e = (2 * a + 4 * b - d + 34) % 7
            val month = (d + e + 114) / 31
            val day = (d + e + 114) % 31 + 1
            // Julian calendar date; the gap to the Gregorian calendar grows by three days every
            // four centuries.
            val gap = year / 100 - year / 400 - 2
            return LocalDate(year, month, day).plus(gap, DateTimeUnit.DAY)
        }
    }
}
