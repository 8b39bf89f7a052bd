package com.ralrazo.calendarsync

import com.ralrazo.calendarsync.DeleteDestination.State.Ready
import com.ralrazo.calendarsync.DeleteDestination.State.ReadOnly
import com.ralrazo.data.CopyConflict
import com.ralrazo.data.EventCopy
import com.ralrazo.data.EventRepository
import com.ralrazo.ics.SourceFields
import com.ralrazo.ics.sameRepeat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Deleting an event's copies in other calendars (phone, accounts, feeds), and judging which of those
 * copies can be written to.
 *
 * A delete elsewhere is queued through [EventRepository.queueRemoteDeletes] and then carried out by
 * the phone deleter and the account syncs.
 */
class ExternalDeletes(
    private val repository: EventRepository,
    /** The accounts and their calendars that copies are judged by. */
    private val accounts: () -> CalendarAccountsState,
    private val scope: CoroutineScope,
    /** Called once the queued deletes have been handed on. */
    private val onChanged: () -> Unit,
) {
    /**
     * Where each copy of [eventId] could be deleted from, for the "also delete in" checklist.
     *
     * Phone copies that an account export wrote itself are left out: they are the same entry as the
     * account copy and are handled together with it.
     */
    fun destinationsFor(eventId: String): List<DeleteDestination> {
        val copies = repository.getCopies(eventId)
        // Twins are found in the full list of copies, so a phone copy is hidden only when its
        // account copy is also present.
        val twins = phoneTwins(copies)
        return copies
            .filterNot { it in twins }
            .map { destinationOf(it) }
            // Writable destinations before read-only ones.
            .sortedBy { it.state == DeleteDestination.State.ReadOnly }
    }

    /**
     * Delete [eventId] (at [occurrence], or the whole series) from the ticked [chosen] destinations.
     */
    fun deleteElsewhere(eventId: String, chosen: List<EventCopy>, occurrence: LocalDate?) {
        // With nothing ticked, nothing is detached, queued or synced, and onChanged is not called.
        if (chosen.isEmpty()) return

        // For the whole series, the phone twins of the chosen account copies are detached, so the
        // account delete is not repeated on the phone copy it wrote itself.
        if (occurrence == null) {
            // Only twins of the chosen account copies are detached. A phone twin of an unticked
            // account copy stays attached.
            val twins = phoneTwins(repository.getCopies(eventId)).filter { phone ->
                chosen.any { isTwinOf(it, phone) }
            }
            repository.detachCopies(eventId, twins)
        }

        // Queued before the coroutine starts, so the phone deleter and syncs launched below run
        // after the deletes are recorded.
        repository.queueRemoteDeletes(eventId, chosen, occurrence)

        // Carry out phone deletes if any phone copy was chosen, then sync each account involved once.
        scope.launch {
            if (chosen.any { it.isPhone }) repository.carryOutPhoneDeletes()
            // Copies with no matching account are dropped, and distinct makes an account with
            // several ticked calendars sync once.
            chosen.mapNotNull(::accountOf).distinct().forEach { accounts().syncEvents(it.id) }
            onChanged()
        }
    }

    /** The provider or source name a copy sits under. */
    fun calendarLabel(copy: EventCopy): String = when {
        copy.isPhone -> "Phone"
        // Falls back to the source name when no account matches the copy.
        copy.isAccount -> accountOf(copy)?.provider?.label ?: copy.sourceName
        else -> copy.sourceName
    }

    /** Whether this copy belongs to an account and can be deleted there. */
    fun canWrite(copy: EventCopy): Boolean =
        copy.isAccount && accountDestination(copy).state == DeleteDestination.State.Ready

    /**
     * Whether a recorded conflict can be put back as it was.
     *
     * A phone copy needs a writable phone calendar and the same repeat on both sides; any other copy
     * needs [canWrite].
     */
    fun canPutBack(conflict: CopyConflict, ours: SourceFields): Boolean {
        val copy = conflict.copy
        return if (copy.isPhone) {
            phoneState(copy) == DeleteDestination.State.Ready && sameRepeat(ours, conflict.theirs)
        } else canWrite(copy)
    }

    /** The account [copy] was exported to, matched by its source id prefix. */
    fun accountOf(copy: EventCopy): CalendarAccount? = accounts().accounts.firstOrNull {
        // The first account whose prefix matches wins.
        copy.sourceId.startsWith(ExternalEventSync.sourcePrefixFor(it))
    }

    private fun destinationOf(copy: EventCopy) = when {
        copy.isPhone -> DeleteDestination(
            copy,
            provider = "Phone",
            calendar = copy.calendarName ?: "Phone calendar",
            state = phoneState(copy),
        )
        copy.isAccount -> accountDestination(copy)
        // Feeds are never written to.
        else -> DeleteDestination(copy, provider = copy.sourceName, calendar = "Feed", state = ReadOnly)
    }

    /** Read-only calendar, writable, or waiting on the calendar write permission. */
    private fun phoneState(copy: EventCopy) = when {
        // Read-only is checked first, so a read-only calendar reports ReadOnly even while
        // permission is missing.
        repository.isPhoneCalendarReadOnly(copy.remoteId) -> ReadOnly
        repository.canWritePhoneCalendar() -> DeleteDestination.State.Ready
        else -> DeleteDestination.State.NeedsPermission
    }

    /** The phone copies among [copies] that are twins of an account copy in the same list. */
    private fun phoneTwins(copies: List<EventCopy>): List<EventCopy> {
        val accountCopies = copies.filter { it.isAccount }
        return copies.filter { copy ->
            copy.isPhone && accountCopies.any { isTwinOf(it, copy) }
        }
    }

    /**
     * Whether [phone] is the phone copy of the account copy [account]: the account email must match
     * the phone copy's account name, and the calendar name must match too, both ignoring case.
     */
    private fun isTwinOf(account: EventCopy, phone: EventCopy): Boolean {
        if (!account.isAccount || !phone.isPhone) return false
        // A copy whose account cannot be found is never a twin.
        val owner = accountOf(account) ?: return false
        if (!owner.emailAddress.equals(phone.accountName, ignoreCase = true)) return false
        // The account's current calendar name is preferred over the name stored on the copy. With
        // neither name, there is no twin.
        val name = calendarOf(owner, account)?.displayName ?: account.calendarName
        return name != null && name.equals(phone.calendarName, ignoreCase = true)
    }

    /** The account calendar a copy was exported to, matched by source id. */
    private fun calendarOf(account: CalendarAccount, copy: EventCopy) =
        accounts().calendarsFor(account.id).firstOrNull {
            ExternalEventSync.sourceIdFor(account, it) == copy.sourceId
        }

    private fun accountDestination(copy: EventCopy): DeleteDestination {
        // A copy whose account is gone cannot be deleted there. It is shown under its source name.
        val owner = accountOf(copy) ?: return DeleteDestination(
            copy,
            provider = copy.sourceName,
            calendar = copy.calendarName ?: "",
            state = ReadOnly,
        )
        val calendar = calendarOf(owner, copy)
        // Writable only if the account exports events and its calendar, when known, is writable.
        val writable = owner.exportsEvents && (calendar == null || calendar.isWritable)
        return DeleteDestination(
            copy,
            provider = owner.provider.label,
            calendar = listOfNotNull(owner.emailAddress, calendar?.displayName ?: copy.calendarName)
                .joinToString(" · "),
            state = if (writable) Ready else ReadOnly,
        )
    }
}
