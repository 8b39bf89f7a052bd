package com.ralrazo.background

import com.ralrazo.calendarsync.CalendarAccount

/**
 * What syncs in the background: every enabled account, then the phone calendar, notes and
 * invites when each of them applies.
 */
fun whatSyncs(
    accounts: List<CalendarAccount>,
    phoneCalendarImported: Boolean,
    sharesNotes: Boolean,
    holdsInvites: Boolean,
): List<SyncedThing> = buildList {
    // Accounts keep their input order and disabled ones are dropped. The other three always
    // follow, in this fixed order.
    for (account in accounts) if (account.enabled) {
        add(SyncedThing.Account(account.provider, account.direction))
    }

    if (phoneCalendarImported) add(SyncedThing.PhoneCalendar)

    if (sharesNotes) add(SyncedThing.Notes)

    if (holdsInvites) add(SyncedThing.Invites)
}
