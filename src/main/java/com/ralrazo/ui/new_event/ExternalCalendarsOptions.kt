package com.ralrazo.ui.new_event

import com.ralrazo.calendarsync.ExportPlan
import com.ralrazo.data.EventRepository

/**
 * The calendar-linking choices behind the Calendars row — one per account an event can be exported
 * to, on a writable remote calendar.
 *
 * @property choices the exportable accounts with the remote calendars each can be filed on
 * @property current the picked remote-calendar id per account (absent when not shared)
 * @property hasOneWayAccounts whether any account at all exports events
 */
data class ExternalCalendarsOptions(
    val choices: List<ExternalCalendarChoice>,
    val current: Map<String, String?>,
    val hasOneWayAccounts: Boolean,
) {
    /**
     * The Calendars row text: the provider labels of the accounts the event is linked on, or
     * "Not Shared" when linked nowhere.
     */
    val summary: String
        get() =
            choices
                .filter { current[it.account.id] != null }
                .joinToString(", ") { it.account.provider.label }
                .ifEmpty { "Not Shared" }

    /** Whether the event is filed on any external calendar. */
    val isShared: Boolean
        get() = choices.any { current[it.account.id] != null }

    companion object {
        /** Reads the linking options from [repository] for an existing event (`null` for a new one). */
        fun load(repository: EventRepository, eventId: String?): ExternalCalendarsOptions {
            val accounts = repository.getCalendarAccounts()
            // Only enabled, exporting accounts get a choice and an entry in current. Disabled
            // exporting accounts still count towards hasOneWayAccounts.
            val exportable = accounts.filter { it.exportsEvents && it.enabled }
            val saved = eventId?.let(repository::getExportChoices) ?: emptyMap()
            // True for a new event, and for an existing one whose copies have all been pushed,
            // including when it has no copies at all.
            val created =
                eventId?.let { repository.getCopies(it).none { copy -> !copy.pushed } } ?: true
            val choices =
                exportable.map { account ->
                    ExternalCalendarChoice(
                        account = account,
                        calendars =
                            repository.getRemoteCalendars(account.id).filter { it.isWritable },
                    )
                }
            // Holds one entry per exportable account, each picked by ExportPlan from the account,
            // the pushed state and the saved choices.
            val current =
                exportable.associate { account ->
                    account.id to ExportPlan.calendarFor(account, created, saved)
                }
            return ExternalCalendarsOptions(
                choices,
                current,
                hasOneWayAccounts = accounts.any { it.exportsEvents },
            )
        }
    }
}
