package com.ralrazo.models.units

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * One calendar month of one year, the page a month view or date picker shows. [month] runs from
 * 1 (January) to 12 (December). Months order by year, then month.
 */
data class Month(val month: Int, val year: Int) : Comparable<Month> {
    /** The following month; December is followed by January of the next year. */
    fun next(): Month = if (month == 12) Month(1, year + 1) else Month(month + 1, year)

    /** The month before; January is preceded by December of the year before. */
    fun previous(): Month = if (month == 1) Month(12, year - 1) else Month(month - 1, year)

    fun firstDay(): LocalDate = LocalDate(year, month, 1)

    /** The month's last day: the 28th or 29th for February, depending on the leap year. */
    fun lastDay(): LocalDate = next().firstDay().minus(1, DateTimeUnit.DAY)

    /** The number of days in the month. */
    val length: Int get() = lastDay().day

    /** Every day of the month in order. */
    fun days(): List<LocalDate> = (0 until length).map { firstDay().plus(it, DateTimeUnit.DAY) }

    operator fun contains(date: LocalDate): Boolean = date.year == year && date.month.ordinal + 1 == month

    /** The month's English name and year, such as "March 2026". */
    fun title(): String = "${NAMES[month - 1]} $year"

    override fun compareTo(other: Month): Int = compareValuesBy(this, other, { it.year }, { it.month })

    companion object {
        private val NAMES = listOf(
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December",
        )

        /** The month [date] falls in. */
        fun of(date: LocalDate): Month = Month(date.month.ordinal + 1, date.year)
    }
}
