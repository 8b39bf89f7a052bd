package com.ralrazo.calendarsync

/**
 * Where one account's copy of an event is sent.
 *
 * Nothing emits a target for an account whose [CalendarAccount.exportsEvents] is off.
 *
 * Private so the only way to hold one is through the gate below.
 */
internal class ExportTarget private constructor(
    val accountId: String,
    val calendarId: String,
) {
    companion object {
        /**
         * Null when the account has no write calendar or does not export events.
         */
        fun forAccount(account: CalendarAccount): ExportTarget? =
            account.writeCalendarId?.let { forCalendar(account, it) }

        /**
         * Every target passes through here, so the exportsEvents check cannot be skipped.
         */
        fun forCalendar(account: CalendarAccount, calendarId: String): ExportTarget? {
            if (!account.exportsEvents) return null
            return ExportTarget(accountId = account.id, calendarId = calendarId)
        }
    }

    override fun toString(): String = "ExportTarget($accountId -> $calendarId)"
}
