package com.ralrazo.calendarsync

import com.ralrazo.data.EventCopy
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RemoteDelete
import com.ralrazo.helper_extensions.LocalDateTimeHelper
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.ics.SourceFields
import com.ralrazo.ics.toIcsEvent
import com.ralrazo.ics.toIcsExports
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsTimeRuleJoin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * Reads another service's events into the calendar as copies, and sends the
 * events planned for export back out to it.
 *
 * One subclass per provider supplies the calls to the service; every answer it
 * gives is a [RemoteApiResult].
 */
abstract class ExternalEventSync<Session>(
    private val repository: EventRepository,
    private val today: () -> LocalDate = { LocalDateTimeHelper.now().date },
) {

    /** Open the thing we talk to. The session is reused for the whole of a sync. */
    protected abstract suspend fun openSession(account: CalendarAccount): RemoteApiResult<Session>

    /**
     * Get a fresh session because the old one's credential was refused. The default
     * can't, so the refusal stands.
     */
    protected open suspend fun renewSession(account: CalendarAccount): RemoteApiResult<Session> =
        RemoteApiResult.Unauthorised

    /** Events of one calendar between [from] and [until]. */
    protected abstract suspend fun fetchEvents(
        session: Session,
        calendar: RemoteCalendar,
        from: LocalDate,
        until: LocalDate
    ): RemoteApiResult<List<ImportedCopy>>

    /** Send this event to the calendar [calendarId], under the id [localId]. */
    protected abstract suspend fun sendEvent(
        session: Session,
        calendarId: String,
        localId: String,
        event: IcsEvent
    ): RemoteApiResult<Unit>

    /** Called once per calendar before anything is sent to it. */
    protected open suspend fun prepareToSend(session: Session, calendarId: String): RemoteApiResult<Unit> =
        RemoteApiResult.Ok(Unit)

    /**
     * Remove an event this app sent. A failure that is not "not found" leaves the
     * deletion pending for another sync.
     */
    protected open suspend fun deleteRemote(
        session: Session,
        calendarId: String,
        delete: RemoteDelete
    ): RemoteApiResult<Unit> =
        RemoteApiResult.Failed("Deleting is not supported here yet.")

    /**
     * Put an edited event back over the copy that was sent as [remoteId]. A failure
     * leaves the update pending for another sync.
     */
    protected open suspend fun updateRemote(
        session: Session,
        calendarId: String,
        remoteId: String,
        localId: String,
        event: IcsEvent
    ): RemoteApiResult<Unit> = RemoteApiResult.Failed("Changing an event here is not supported yet.")

    /** Make a calendar named [name]; answers with its id at the service. */
    protected abstract suspend fun makeCalendar(session: Session, name: String): RemoteApiResult<String>

    /** The calendars of the account. */
    protected abstract suspend fun fetchCalendars(
        session: Session,
        account: CalendarAccount
    ): RemoteApiResult<List<RemoteCalendar>>

    suspend fun listCalendars(account: CalendarAccount): RemoteApiResult<List<RemoteCalendar>> =
        withSession(account) { fetchCalendars(it, account) }

    /**
     * Carry out pending deletes and updates, send the planned exports and read every
     * included calendar.
     *
     * Holds the account's lock for its whole run, so two syncs of the same account
     * never overlap.
     */
    suspend fun sync(account: CalendarAccount, calendars: List<RemoteCalendar>): EventSyncResult =
        lockFor(account.id).withLock { syncNow(account, calendars) }

    private suspend fun syncNow(account: CalendarAccount, calendars: List<RemoteCalendar>): EventSyncResult {
        val included = calendars.filter { it.enabled }
        // With no calendar included, this returns before any session is opened, so pending
        // deletes, updates and exports also wait.
        if (included.isEmpty()) {
            Logger.debug(LogTags.CALENDAR_SYNC, "${account.id}: no calendars included, nothing to read")
            return EventSyncResult.Ok(0, 0)
        }

        // A single session serves every call of this sync, so at most one renewal happens across
        // deletes, updates, sends and reads together.
        val session: AccountSession = AccountSession(
            account,
            when (val opened = openSession(account)) {
                is RemoteApiResult.Ok -> opened.value
                // A refused open gets no renewal; only refusals of later calls do.
                RemoteApiResult.Unauthorised -> return EventSyncResult.NeedsReauth
                is RemoteApiResult.Failed -> return EventSyncResult.Failed(opened.reason)
            }
        )

        val now: LocalDate = today()
        // The read window runs 12 months back and 24 months ahead of today, 36 months in all.
        val from: LocalDate = now.minus(DatePeriod(months = HISTORY_MONTHS))
        val until: LocalDate = now.plus(DatePeriod(months = FUTURE_MONTHS))
        carryOutDeletes(account, session)
        carryOutUpdates(account, session)
        // This is given every calendar, not just the included ones, so a disabled calendar can
        // still receive exports if it is writable.
        val sent: List<Sent> = push(account, session, calendars)
        val tags = repository.tags
        var written: Int = 0

        for (calendar in included) {
            // A refusal or failure here ends the whole sync. Calendars already written stay
            // written.
            val copies: List<ImportedCopy> = when (val result = session.call { fetchEvents(it, calendar, from, until) }) {
                is RemoteApiResult.Ok -> result.value
                RemoteApiResult.Unauthorised -> return EventSyncResult.NeedsReauth
                is RemoteApiResult.Failed -> return EventSyncResult.Failed(result.reason)
            }

            // Copies without a calendar name of their own take the calendar's.
            val joined = withTimesJoined(copies)
                .map { it.copy(calendarName = it.calendarName ?: calendar.displayName) }
            // Matches by name without regard to case; null when no tag matches.
            val tag = tags.firstOrNull { it.name.equals(calendar.tagName, ignoreCase = true) }
            written += repository.syncRemoteCalendar(
                sourceIdFor(account, calendar),
                calendar.displayName,
                joined,
                tag
            )
        }

        // Sent events are only marked once every calendar has been read.
        for (done in sent) {
            // Any early return above, such as a failed or refused read, skips this marking. Those
            // events then still differ from their recorded fingerprint and are sent again next
            // sync.
            repository.markSent(done.sourceId, done.eventId, done.fingerprint)
        }

        return EventSyncResult.Ok(written, included.size, sent.size)
    }

    /** Make a calendar. Answers with its id at the service. */
    suspend fun createCalendar(account: CalendarAccount, name: String): RemoteApiResult<String> {
        // Logs a refusal as well as a failure.
        return withSession(account) { makeCalendar(it, name) }.also { result ->
            if (result !is RemoteApiResult.Ok) {
                Logger.warning(LogTags.CALENDAR_SYNC, "${account.id}: could not make \"$name\"")
            }
        }
    }

    /**
     * Open a session and make [request] with it. A refused request gets one renewed
     * session and one retry, see [AccountSession.call].
     */
    private suspend fun <T> withSession(
        account: CalendarAccount,
        request: suspend (Session) -> RemoteApiResult<T>
    ): RemoteApiResult<T> {
        val opened: Session = when (val first = openSession(account)) {
            is RemoteApiResult.Ok -> first.value
            RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> return first
        }
        // Each call here gets its own session object, so each gets its own single retry.
        return AccountSession(account, opened).call(request)
    }

    /**
     * One account's session. When a call is refused it is renewed once and the call
     * made again; after that every refusal stands.
     */
    private inner class AccountSession(
        private val account: CalendarAccount,
        private var current: Session,
    ) {
        private var renewed: Boolean = false

        suspend fun <T> call(request: suspend (Session) -> RemoteApiResult<T>): RemoteApiResult<T> {
            val answer: RemoteApiResult<T> = request(current)
            // The retry happens only once per session object. A refusal that follows a retry is
            // returned as it is, and so is any refusal after an earlier renewal.
            if (answer != RemoteApiResult.Unauthorised || renewed) return answer

            renewed = true
            // The renewed session replaces the old one, so every later call on this object uses
            // it. If renewal fails, that answer is returned and the request is not made again.
            current = when (val fresh = renewSession(account)) {
                is RemoteApiResult.Ok -> fresh.value
                RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
                is RemoteApiResult.Failed -> return fresh
            }
            return request(current)
        }
    }

    /**
     * Remove at the service the events whose deletion is pending for this account.
     * Without write access the pending deletes are dropped. Answers with how many
     * were removed.
     */
    private suspend fun carryOutDeletes(account: CalendarAccount, session: AccountSession): Int {
        val prefix: String = sourcePrefixFor(account)
        val pending: List<RemoteDelete> = repository.pendingRemoteDeletes(prefix)
        if (pending.isEmpty()) return 0

        // Deletes are dropped here, whereas updates without write access stay pending.
        if (account.grantedScope != SyncScope.ReadWrite) {
            Logger.warning(LogTags.CALENDAR_SYNC, "${account.id}: ${pending.size} deletes dropped, the account cannot write")
            pending.forEach { repository.clearRemoteDelete(it) }
            return 0
        }

        var made: Int = 0
        for (delete in pending) {
            // Gives the service's calendar id, e.g. "calendarsync:a1:work" becomes "work".
            val calendarId: String = delete.sourceId.removePrefix(prefix)
            when (val answer = session.call { deleteRemote(it, calendarId, delete) }) {
                // "Not found" clears the pending delete the same as a success does.
                is RemoteApiResult.Ok -> made += 1
                is RemoteApiResult.Failed -> if (!answer.notFound) {
                    Logger.warning(LogTags.CALENDAR_SYNC, "delete of ${delete.remoteId} not made yet: ${answer.reason}")
                    continue
                }
                // A refusal stops the loop, and the remaining deletes stay pending.
                RemoteApiResult.Unauthorised -> return made
            }
            repository.clearRemoteDelete(delete)
        }

        if (made > 0) Logger.debug(LogTags.CALENDAR_SYNC, "${account.id}: deleted $made")
        return made
    }

    /** Put back at the service the events whose update is pending for this account. */
    private suspend fun carryOutUpdates(account: CalendarAccount, session: AccountSession) {
        val prefix: String = sourcePrefixFor(account)
        val pending: List<Pair<EventCopy, String>> = repository.pendingRemoteUpdates(prefix)
        // Without write access the pending updates are left as they are.
        if (pending.isEmpty() || account.grantedScope != SyncScope.ReadWrite) return

        // Events with the same id keep only the last one.
        val events: Map<String, EventSeries> = repository.getAllRawEvents().associateBy { it.id }
        for ((copy, eventId) in pending) {
            val event: EventSeries? = events[eventId]
            // An event that is gone or cannot be exported clears its pending update.
            val ics: IcsEvent? = event?.let { runCatching { it.toIcsEvent() }.getOrNull() }
            if (ics == null) {
                repository.clearRemoteUpdate(copy)
                continue
            }
            val calendarId: String = copy.sourceId.removePrefix(prefix)
            when (val answer = session.call { updateRemote(it, calendarId, copy.remoteId, eventId, ics) }) {
                is RemoteApiResult.Ok -> repository.clearRemoteUpdate(copy)
                // The remaining updates stay pending.
                RemoteApiResult.Unauthorised -> break
                is RemoteApiResult.Failed -> Logger.warning(
                    LogTags.CALENDAR_SYNC,
                    "\"${ics.title}\" not put back yet: ${answer.reason}",
                    eventId = eventId
                )
            }
        }
    }

    /**
     * Send this account's planned exports to the writable calendars they target, and
     * answer with what was sent.
     */
    private suspend fun push(
        account: CalendarAccount,
        session: AccountSession,
        calendars: List<RemoteCalendar>
    ): List<Sent> {
        val plan = ExportPlan.forAccount(
            account,
            repository.getAllRawEvents(),
            repository.getAllCopies(),
            repository.getAllExportChoices()
        )

        val sent: MutableList<Sent> = mutableListOf()
        for ((calendarId, sends) in plan.groupBy { it.target.calendarId }) {
            // The target must be in the given list and writable; otherwise its sends wait for a
            // later sync.
            if (calendars.none { it.calendarId == calendarId && it.isWritable }) {
                Logger.warning(LogTags.CALENDAR_SYNC, "$calendarId is not writable, ${sends.size} events not sent")
                continue
            }
            val ready = session.call { prepareToSend(it, calendarId) }
            // Any answer but Ok, a refusal included, skips only this calendar.
            if (ready !is RemoteApiResult.Ok) {
                Logger.warning(LogTags.CALENDAR_SYNC, "${account.id}: could not read $calendarId, nothing sent there")
                continue
            }

            // Only events never sent or changed since they were last sent.
            val changed = sends.filter { send ->
                send.sentAs == null || send.sentAs != sentFingerprintOf(send.event)
            }

            // Null means the credential was refused. Only what earlier calendars sent is returned,
            // later calendars are not tried, and events this calendar took before the refusal are
            // not in the list.
            val sentOk: List<Pair<String, String>> = sendAll(session, calendarId, changed) ?: return sent
            sent.addAll(sentOk.map { (eventId, fingerprint) ->
                Sent(sourcePrefixFor(account) + calendarId, eventId, fingerprint)
            })
        }

        if (sent.isNotEmpty()) Logger.debug(LogTags.CALENDAR_SYNC, "${account.id}: sent ${sent.size} events")
        return sent
    }

    /**
     * Send these events, and answer with the id and fingerprint of each one whose
     * every export arrived. Answers null when the service refuses the credential.
     */
    private suspend fun sendAll(
        session: AccountSession,
        calendarId: String,
        sends: List<ExportPlan.Send>
    ): List<Pair<String, String>>? {
        val sent: MutableList<Pair<String, String>> = mutableListOf()
        for (send in sends) {
            val event: EventSeries = send.event
            val exports: List<IcsEvent> = try {
                // An event that cannot be exported is skipped and stays unsent.
                event.toIcsExports().map { it.event }
            } catch (e: Throwable) {
                Logger.warning(LogTags.CALENDAR_SYNC, "\"${event.title}\" could not be exported: $e", eventId = event.id)
                continue
            }

            var ok: Boolean = true
            for (ics in exports) {
                // One export keeps the event's own id; several exports each use their own uid so
                // their ids stay apart.
                val localId: String = if (exports.size == 1) event.id else ics.uid
                when (val result = session.call { sendEvent(it, calendarId, localId, ics) }) {
                    is RemoteApiResult.Ok -> {}
                    RemoteApiResult.Unauthorised -> {
                        Logger.warning(LogTags.CALENDAR_SYNC, "push refused: the grant is gone")
                        return null
                    }
                    is RemoteApiResult.Failed -> {
                        // The remaining exports of this event are still sent, but the event is
                        // left out of the result, so all of it goes again next time.
                        ok = false
                        Logger.warning(LogTags.CALENDAR_SYNC, "\"${event.title}\" not sent: ${result.reason}")
                    }
                }
            }
            // The fingerprint is taken from the event as it is now, after sending.
            if (ok) sent += event.id to sentFingerprintOf(event)
        }
        return sent
    }

    /** An event sent to a calendar, marked as sent once the sync has read everything. */
    private data class Sent(val sourceId: String, val eventId: String, val fingerprint: String)

    /**
     * Join the copies whose local id reads as a per-occurrence id back into
     * recurring events; all other copies are kept as they are.
     */
    private fun withTimesJoined(copies: List<ImportedCopy>): List<ImportedCopy> {
        val perOccurrence: List<ImportedCopy> = copies.filter {
            val localId: String? = it.localId
            localId != null && IcsTimeRuleJoin.parse(localId) != null
        }
        if (perOccurrence.isEmpty()) return copies

        /**
         * The uid is set to the per-occurrence id so the join can read it; the filter above
         * ensures localId is not null.
         */
        val timed = perOccurrence.map { it.event.copy(uid = it.localId!!) }
        val template: ImportedCopy = perOccurrence.first()
        /**
         * A joined event whose uid matches a per-occurrence copy reuses that copy. Other joined
         * events take their names from the first per-occurrence copy.
         */
        val imported: List<ImportedCopy> = IcsTimeRuleJoin.join(timed).map { event ->
            perOccurrence.firstOrNull { it.localId == event.uid }
                ?: ImportedCopy(
                    event,
                    calendarName = template.calendarName,
                    accountName = template.accountName,
                    localId = event.uid
                )
        }
        /**
         * Per-occurrence copies are removed and the joined results go at the end of the list.
         */
        return copies - perOccurrence.toSet() + imported
    }

    companion object {
        const val HISTORY_MONTHS: Int = 12
        const val FUTURE_MONTHS: Int = 24

        /** Fingerprint of an event as sent, used to tell whether it changed since. */
        fun sentFingerprintOf(event: EventSeries): String = SourceFields.of(event).fingerprint()

        /**
         * For example, account "a1" and calendar "work" give "calendarsync:a1:work".
         */
        fun sourceIdFor(account: CalendarAccount, calendar: RemoteCalendar): String =
            "${sourcePrefixFor(account)}${calendar.calendarId}"

        /** The prefix of the source ids of all this account's calendars. */
        fun sourcePrefixFor(account: CalendarAccount): String =
            "calendarsync:${account.id}:"

        /** One lock per account, so two syncs of the same account never run at once. */
        private val locks: MutableMap<String, Mutex> = LinkedHashMap()
        /**
         * Guards the map so two syncs starting together get the same lock. Locks sit in the
         * companion, so every subclass shares one lock per account id, and entries are never
         * removed.
         */
        private val locksGuard: Mutex = Mutex()

        private suspend fun lockFor(accountId: String): Mutex = locksGuard.withLock {
            locks.getOrPut(accountId) { Mutex() }
        }
    }
}
