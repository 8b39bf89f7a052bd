package com.ralrazo.calendarsync

import com.ralrazo.data.EventCopy
import com.ralrazo.models.EventSeries

/**
 * Decides which events leave this device, and to which calendar of which account.
 */
internal object ExportPlan {
    /**
     * The sends [account] should now receive.
     *
     * [copies] holds the known copies per event id, [choices] the chosen calendar per account,
     * per event id.
     */
    fun forAccount(
        account: CalendarAccount,
        events: List<EventSeries>,
        copies: Map<String, List<EventCopy>>,
        choices: Map<String, Map<String, String>>,
    ): List<Send> {
        // Accounts that do not export get no sends, whatever the per-event choices say.
        if (!account.exportsEvents) return emptyList()
        val prefix = ExternalEventSync.sourcePrefixFor(account)
        return events.mapNotNull { event ->
            val held = copies[event.id].orEmpty()
            // An event that came from this account is not sent back to it.
            if (held.any { it.sourceId.startsWith(prefix) && !it.pushed }) return@mapNotNull null

            // Made here when every known copy was pushed from this device.
            val madeHere = held.none { !it.pushed }
            // With no known copies at all, an event counts as made here; a null calendar skips it.
            val calendarId = calendarFor(account, madeHere, choices[event.id]) ?: return@mapNotNull null
            // Only a pushed copy on this exact calendar supplies a fingerprint; one on another
            // calendar leaves it null.
            val sentAs = held.firstOrNull { it.pushed && it.sourceId == prefix + calendarId }?.sentFingerprint

            val target = ExportTarget.forCalendar(account, calendarId)
            target?.let { Send(event, it, sentAs) }
        }
    }

    /**
     * The calendar the account's copy of an event should live on, or null for none.
     *
     * A calendar chosen for the account overrides the account's default.
     */
    fun calendarFor(account: CalendarAccount, madeHere: Boolean, chosen: Map<String, String>?): String? {
        if (chosen != null && chosen.containsKey(account.id)) return chosen[account.id]
        // Unchosen events use the default only when made here; a null write calendar still yields
        // none.
        if (madeHere && account.addNewEventsByDefault) return account.writeCalendarId
        return null
    }

    internal data class Send(
        val event: EventSeries,
        val target: ExportTarget,
        /**
         * The fingerprint recorded for the copy already pushed to [target]'s calendar, if any.
         */
        val sentAs: String? = null,
    )
}
