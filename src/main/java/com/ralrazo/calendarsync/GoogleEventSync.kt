package com.ralrazo.calendarsync

import com.ralrazo.data.EventRepository
import com.ralrazo.data.RemoteDelete
import com.ralrazo.helper_extensions.LocalDateTimeHelper
import com.ralrazo.ics.ImportedCopy
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.example.cal.ics.IcsEvent
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonObject

/**
 * [OAuthEventSync] implementation that talks to the Google Calendar API via [client], mapping
 * each event into an [IcsEvent] wrapped in an [ImportedCopy].
 *
 * Calendars fetched via [fetchCalendars] come back linked to their server-side ids; local changes
 * are pushed through [GoogleEventWriter].
 */
class GoogleEventSync(
    private val client: GoogleCalendarClient,
    accessTokens: AccessTokenSource,
    repository: EventRepository,
    today: () -> LocalDate = { LocalDateTimeHelper.now().date }
) : OAuthEventSync(accessTokens, repository, today) {

    override suspend fun fetchEvents(
        session: String,
        calendar: RemoteCalendar,
        from: LocalDate,
        until: LocalDate
    ): RemoteApiResult<List<ImportedCopy>> = when (val listed = client.listEvents(
        accessToken = session,
        calendarId = calendar.calendarId,
        timeMin = from.rfc3339MidnightUtc(),
        timeMax = until.rfc3339MidnightUtc()
    )) {
        is RemoteApiResult.Ok -> {
            // Events the mapper returns null for are dropped. The local id is derived from the
            // event uid, not stored separately. Single instances go to their series.
            val instances = listed.value.groupBy { it.string("recurringEventId") }
            val imported = listed.value
                .mapNotNull { GoogleCalendarMapper.toIcsEvent(it, instances = it.string("id")?.let(instances::get).orEmpty()) }
                .map { event ->
                    ImportedCopy(
                        event = event,
                        localId = GoogleEventWriter.localIdFrom(event.uid)
                    )
                }
            // Logging both counts shows how many entries the mapper dropped.
            Logger.debug(
                LogTags.CALENDAR_SYNC,
                "${calendar.displayName}: ${listed.value.size} entries, ${imported.size} usable"
            )
            RemoteApiResult.Ok(imported)
        }
        RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
        is RemoteApiResult.Failed -> listed
    }

    override suspend fun sendEvent(
        session: String,
        calendarId: String,
        localId: String,
        event: IcsEvent
    ): RemoteApiResult<Unit> {
        // The Google id is derived from the local id, so resending the same local event targets
        // the same remote event.
        val remoteId = GoogleEventWriter.googleIdFor(localId)
        val payload = GoogleEventWriter.toGoogleEvent(event, remoteId, TimeZone.currentSystemDefault().id)
        return client.putEvent(session, calendarId, remoteId, payload)
    }

    override suspend fun deleteRemote(
        session: String,
        calendarId: String,
        delete: RemoteDelete
    ): RemoteApiResult<Unit> = when (val occurrence = delete.occurrence) {
        // Whole-event delete: a plain DELETE.
        null -> client.deleteEvent(session, calendarId, delete.remoteId)
        // Per-occurrence delete: target that exact instance via `events.instances` rather than
        // deleting the whole series.
        else -> {
            // The window runs from midnight UTC one day before the occurrence to midnight UTC two
            // days after it. Instances are matched below by their start date in the system zone,
            // so the margin keeps instances whose UTC date differs from their local date.
            val listed = client.instances(
                accessToken = session,
                calendarId = calendarId,
                eventId = delete.remoteId,
                timeMin = ExternalEventTimes.plusDays(occurrence, -1).rfc3339MidnightUtc(),
                timeMax = ExternalEventTimes.plusDays(occurrence, 2).rfc3339MidnightUtc()
            )
            when (listed) {
                is RemoteApiResult.Ok -> {
                    val zone = TimeZone.currentSystemDefault()
                    // Only the first instance starting on the occurrence date in the system
                    // default zone is deleted. Any other instances in the window are left alone.
                    val target = listed.value.firstOrNull { GoogleCalendarMapper.startDateOf(it, zone) == occurrence }
                    val instanceId = target?.string("id")
                    // Both a missing match and a match without an "id" field end here, so nothing
                    // is deleted in either case.
                    if (instanceId == null) {
                        // No instance starts on that day.
                        RemoteApiResult.Failed("No occurrence on $occurrence.", true)
                    } else {
                        client.deleteEvent(session, calendarId, instanceId)
                    }
                }
                RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
                is RemoteApiResult.Failed -> listed
            }
        }
    }

    override suspend fun updateRemote(
        session: String,
        calendarId: String,
        remoteId: String,
        localId: String,
        event: IcsEvent
    ): RemoteApiResult<Unit> {
        // The remote id IS the Google event id, so push the payload back under it.
        val payload = GoogleEventWriter.toGoogleEvent(event, remoteId, TimeZone.currentSystemDefault().id)
        return client.putEvent(session, calendarId, remoteId, payload)
    }

    override suspend fun makeCalendar(session: String, name: String): RemoteApiResult<String> =
        client.createCalendar(session, name)

    override suspend fun fetchCalendars(
        session: String,
        account: CalendarAccount
    ): RemoteApiResult<List<RemoteCalendar>> = when (val listed = client.listCalendars(session)) {
        is RemoteApiResult.Ok -> RemoteApiResult.Ok(
            listed.value.mapNotNull { GoogleCalendarMapper.toRemoteCalendar(account.id, it) }
        )
        RemoteApiResult.Unauthorised -> RemoteApiResult.Unauthorised
        is RemoteApiResult.Failed -> listed
    }

    // LocalDate prints as ISO yyyy-MM-dd, so this yields "yyyy-MM-ddT00:00:00Z", the start of that
    // day in UTC.
    private fun LocalDate.rfc3339MidnightUtc(): String = "${this}T00:00:00Z"
}
