package com.ralrazo.calendarsync

import androidx.compose.runtime.internal.StabilityInferred
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RemoteDelete
import com.ralrazo.helper_extensions.LocalDateTimeHelper
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.serialization.json.JsonObject

/**
 * Microsoft leg of [OAuthEventSync].
 *
 * Graph-specific mapping lives in [MicrosoftGraphMapper] and
 * [MicrosoftEventWriter]; this class arranges the calls to
 * [MicrosoftGraphClient]. At the start of a round [prepareToSend] reads
 * back which Calenditeids the calendar already carries, so re-sending one
 * of those updates it instead of creating a second.
 */
@StabilityInferred(parameters = 0)
class MicrosoftEventSync(
    private val client: MicrosoftGraphClient,
    accessTokens: AccessTokenSource,
    repository: EventRepository,
    today: () -> LocalDate = { LocalDateTimeHelper.now().date },
    private val timeZone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) : OAuthEventSync(accessTokens, repository, today) {

    /**
     * For each calendar: the Graph event id every Calenditeid was written
     * to, read at the start of the round plus the ones made since.
     */
    private val written = mutableMapOf<String, MutableMap<String, String>>()

    override suspend fun fetchCalendars(session: String, account: CalendarAccount): RemoteApiResult<List<RemoteCalendar>> =
        when (val listed = client.listCalendars(session)) {
            is RemoteApiResult.Ok -> RemoteApiResult.Ok(listed.value.mapNotNull { MicrosoftGraphMapper.toRemoteCalendar(account.id, it) })
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> listed
        }

    override suspend fun fetchEvents(session: String, calendar: RemoteCalendar, from: LocalDate, until: LocalDate): RemoteApiResult<List<ImportedCopy>> {
        val entries = when (val answer = client.listEvents(session, calendar.calendarId)) {
            is RemoteApiResult.Ok -> answer.value
            RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> return answer
        }

        // Entries the mapper cannot turn into an event are dropped before the window filter.
        val images = entries.mapNotNull { entry -> MicrosoftGraphMapper.toIcsEvent(entry, timeZone = timeZone())?.let { entry to it } }
        val copies = images
            .filter { (_, image) -> image.touches(from, until) }
            .map { (entry, image) ->
                val copy = ImportedCopy(image, localId = MicrosoftGraphMapper.calenditeIdOf(entry))
                // Cancelled occurrences of a series are asked for
                // separately and become its exDates.
                if (image.rrule == null) {
                    copy
                } else when (val cancelled = cancelledDates(session, entry)) {
                    is RemoteApiResult.Ok -> copy.copy(event = image.copy(exDates = cancelled.value))
                    // If the cancelled dates of any series cannot be read, the whole fetch fails
                    // and no copies are returned.
                    RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
                    is RemoteApiResult.Failed -> return cancelled
                }
            }

        // The entry count includes entries that were dropped as unmappable.
        Logger.debug(LogTags.CALENDAR_SYNC, "${calendar.displayName}: ${entries.size} entries, ${copies.size} within the sync window")
        return RemoteApiResult.Ok(copies)
    }

    override suspend fun prepareToSend(session: String, calendarId: String): RemoteApiResult<Unit> =
        when (val answer = client.listOwnEvents(session, calendarId)) {
            is RemoteApiResult.Ok -> {
                // Entries lacking a Calenditeid or an id are skipped. If a Calenditeid repeats,
                // toMap keeps the last entry.
                val mapping = answer.value.mapNotNull { entry ->
                    val stamp = MicrosoftGraphMapper.calenditeIdOf(entry) ?: return@mapNotNull null
                    val entryId = entry.string("id") ?: return@mapNotNull null
                    stamp to entryId
                }.toMap().toMutableMap()
                // Each round replaces the calendar's mapping rather than merging into it.
                written[calendarId] = mapping
                RemoteApiResult.Ok(Unit)
            }
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> answer
        }

    override suspend fun sendEvent(session: String, calendarId: String, localId: String, event: IcsEvent): RemoteApiResult<Unit> {
        val body = MicrosoftEventWriter.toGraphEvent(event, localId, timeZone().id)
            ?: return RemoteApiResult.Failed("Outlook cannot repeat this the way Calendite does, so it was not sent.")
        val entryId = when (val saved = save(session, calendarId, localId, body)) {
            is RemoteApiResult.Ok -> saved.value
            RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> return saved
        }
        // Recording the id here means a later send of the same localId in this round updates this
        // event.
        written.getOrPut(calendarId) { mutableMapOf() }[localId] = entryId

        // Excluded dates of a series are removed by deleting those
        // occurrences one at a time.
        return if (event.rrule == null || event.exDates.isEmpty()) RemoteApiResult.Ok(Unit) else cancelOccurrences(session, entryId, event.exDates)
    }

    override suspend fun updateRemote(session: String, calendarId: String, remoteId: String, localId: String, event: IcsEvent): RemoteApiResult<Unit> {
        // An event the writer cannot map is not written.
        val body = MicrosoftEventWriter.toGraphEvent(event, localId, timeZone().id)
            ?: return RemoteApiResult.Failed("Outlook cannot repeat this the way Calendite does.")
        return client.updateEvent(session, remoteId, body)
    }

    override suspend fun deleteRemote(session: String, calendarId: String, delete: RemoteDelete): RemoteApiResult<Unit> {
        // With no occurrence the whole event is deleted. Otherwise only that date's instance is
        // cancelled.
        val occurrence = delete.occurrence ?: return client.deleteEvent(session, delete.remoteId)
        return cancelOccurrences(session, delete.remoteId, listOf(occurrence))
    }

    override suspend fun makeCalendar(session: String, name: String): RemoteApiResult<String> =
        client.createCalendar(session, name)

    /** Write [body] under its Calenditeid, updating the known event or creating one. */
    private suspend fun save(session: String, calendarId: String, localId: String, body: JsonObject): RemoteApiResult<String> {
        // An unknown Calenditeid is created. A known one is updated in place so that re-sending it
        // does not duplicate it.
        val existing = written[calendarId]?.get(localId)
            ?: return client.createEvent(session, calendarId, body)

        return when (val updated = client.updateEvent(session, existing, body)) {
            is RemoteApiResult.Ok -> RemoteApiResult.Ok(existing)
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            // The known event is gone, so it is created again.
            is RemoteApiResult.Failed -> if (updated.notFound) client.createEvent(session, calendarId, body) else updated
        }
    }

    /** Delete the occurrences of [seriesId] falling on [dates]. */
    private suspend fun cancelOccurrences(session: String, seriesId: String, dates: List<LocalDate>): RemoteApiResult<Unit> {
        val zone = timeZone()
        // The window runs from the start of the earliest date to the start of the day after the
        // latest, so both end dates are fully covered. min() and max() throw on an empty list, so
        // callers must pass at least one date.
        val instances = when (
            val answer = client.instances(
                session,
                seriesId,
                dates.min().atStartOfDayIn(zone).toString(),
                ExternalEventTimes.plusDays(dates.max(), 1).atStartOfDayIn(zone).toString(),
            )
        ) {
            is RemoteApiResult.Ok -> answer.value
            RemoteApiResult.Unauthorised -> return RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> return answer
        }

        // Only instances whose start date, read in the same zone as the window, is one of the
        // requested dates are deleted. For dates Mar 3 and Mar 10 the window holds Mar 3 to Mar
        // 10, and an instance on Mar 5 is left alone.
        val doomed = dates.toSet()
        for (entry in instances) {
            if (MicrosoftGraphMapper.startDateOf(entry, zone) !in doomed) continue
            val entryId = entry.string("id") ?: continue
            val deleted = client.deleteEvent(session, entryId)
            // The first failed delete stops the loop and is returned. Occurrences already deleted
            // stay deleted.
            if (deleted !is RemoteApiResult.Ok) return deleted
        }
        return RemoteApiResult.Ok(Unit)
    }

    /** The dates of the cancelled occurrences on [master]'s series. */
    private suspend fun cancelledDates(session: String, master: JsonObject): RemoteApiResult<List<LocalDate>> {
        // A master without an id gets no exDates instead of failing.
        val seriesId = master.string("id") ?: return RemoteApiResult.Ok(emptyList())
        val withdrawn = client.cancelledOccurrences(session, seriesId)
        return when (withdrawn) {
            is RemoteApiResult.Ok -> RemoteApiResult.Ok(withdrawn.value.mapNotNull { MicrosoftGraphMapper.cancelledDate(it) })
            RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
            is RemoteApiResult.Failed -> withdrawn
        }
    }

    /** Whether [this] reaches into the sync window at all. */
    private fun IcsEvent.touches(from: LocalDate, until: LocalDate): Boolean {
        // An event starting after the window is dropped. A single event is kept if its end, or its
        // start when it has no end, is on or after from.
        if (dtStart > until) return false
        val rule = rrule ?: return (dtEnd ?: dtStart) >= from
        // A rule without an until date is always kept.
        return rule.until?.let { it >= from } ?: true
    }
}
