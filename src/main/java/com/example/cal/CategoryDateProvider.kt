package com.example.cal

import kotlinx.datetime.LocalDate

/**
 * Supplies the dates behind category clauses (`BankHolidays`, `Holiday(NewYear)`, feeds) and,
 * when it can, behind the selectors `Tag(…)`, `Event(…)` and `Busy(…)`.
 */
interface CategoryDateProvider {
    /** Every date of [category], across its members. */
    fun getDatesForCategory(category: String): List<LocalDate>

    /** The dates of one [member] of [category]. */
    fun getDatesForMember(category: String, member: String): List<LocalDate>

    /**
     * The days between [from] and [to] on which the events [ref] names happen, those of [owner]
     * when one is given. A provider that can't see events gives none.
     */
    fun selectorDates(ref: SelectorRef, owner: String?, from: LocalDate, to: LocalDate): List<LocalDate> = emptyList()

    /** The days between [from] and [to] on which [owner] has anything on. */
    fun busyDates(owner: String, from: LocalDate, to: LocalDate): List<LocalDate> = emptyList()

    companion object {
        /** A provider that knows no categories. */
        val Empty: CategoryDateProvider = object : CategoryDateProvider {
            override fun getDatesForCategory(category: String): List<LocalDate> = emptyList()
            override fun getDatesForMember(category: String, member: String): List<LocalDate> = emptyList()
        }
    }
}
