package com.ralrazo.sharing.eventlink

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.describeRule
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.dsl.RuleSegment
import com.ralrazo.dsl.RuleSegments
import com.ralrazo.dsl.SegmentStatus
import com.ralrazo.helper_extensions.LocalDateTimeHelper
import com.ralrazo.ics.toIcsExport
import com.ralrazo.models.EventSeries
import com.ralrazo.models.isDateSpan
import com.ralrazo.models.repeatsMoreThanOnce
import com.ralrazo.models.spanEndDateFor
import com.ralrazo.models.time
import com.ralrazo.notes.NoteFile
import com.ralrazo.sharing.MapSnapshotImage
import com.ralrazo.ui.screens.base_event.describeSegment
import com.example.cal.ics.ExportFidelity
import com.example.cal.ics.toRRuleString
import java.util.Locale
import kotlin.comparisons.maxOf
import kotlin.io.encoding.Base64
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * Turns a local [EventSeries] plus the sender's [ShareOptions], description
 * and attached [NoteFile]s into a [PublishedEvent] blob.
 *
 *  • Segment list / recurrence description → `RuleSegments` + the injected
 *    rule-to-natural-language function.
 *  • Occurrence dates → the injected expander, from a week back to a year
 *    ahead at send time; the resulting date list is frozen into the blob.
 *  • RRULE → the recurrence from `toIcsExport`, with its [ExportFidelity]
 *    (NATIVE / ENUMERATED).
 *
 * Timing is host-local wall-clock: the blob carries the zone id for display.
 *
 * Expansion is injectable so unit tests need no engine/DB; the default is
 * the real [CoreRuleOccurrenceExpander].
 */
class PublishedEventBuilder(
    private val ruleToNL: (dsl: String, exampleDate: LocalDate) -> String,
    private val expandDates: (EventSeries, LocalDate, LocalDate) -> List<LocalDate> =
        { series, from, until -> CoreRuleOccurrenceExpander.expand(series, from, until) },
    private val today: () -> LocalDate = { LocalDateTimeHelper.now().date },
    private val timeZone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) {

    /** The baked blob, plus the lease end in epoch millis (null for an
     *  open-ended recurrence). */
    class Built(val event: PublishedEvent, val leaseUntil: Long?)

    /**
     * Builds the base blob. [notes] are the attached notes; only those whose
     * filename (".md" stripped) is in `options.notesToSend` are baked. [map]
     * is the optional static map image, embedded here as Base64.
     */
    fun build(
        event: EventSeries,
        options: ShareOptions,
        description: String?,
        notes: List<NoteFile>,
        map: MapSnapshotImage? = null,
    ): Built {
        val today = today()
        val zone = timeZone()

        val isRecurring = event.repeatsMoreThanOnce
        val seriesStart = event.startDate

        // Shared occurrence window + dates, computed once so the blob timing
        // and the repeat block agree.
        val horizonEnd = maxOf(seriesStart, today).plus(HORIZON_DAYS, DateTimeUnit.DAY)
        /**
         * The window starts no earlier than the series itself. A series that began three days ago
         * starts its window on its first day, and an older series starts seven days before today.
         */
        val recentStart = maxOf(seriesStart, today.plus(-LOOK_BACK_DAYS, DateTimeUnit.DAY))
        /**
         * The date list is never empty, because a series with no expanded dates falls back to its
         * start date. The lease relies on this, since dates.last() would throw on an empty list.
         * At most MAX_DATES dates are kept, taken from the front.
         */
        val dates = expandDates(event, recentStart, horizonEnd)
            .map { it.toString() }
            .take(MAX_DATES)
            .ifEmpty { listOf(seriesStart.toString()) }

        /**
         * Timing and repeat both receive the same window, so the frozen dates and the exception
         * dates cover the same range.
         */
        val timing = buildTiming(event, dates, horizonEnd, zone)
        val repeat = if (isRecurring) {
            buildRepeat(event, today, windowStart = recentStart, horizonEnd = horizonEnd)
        } else null

        // Lease: bounded events expire a grace period after the last frozen
        // date; an open-ended recurrence (no end date) gets none → null.
        val lease: Long? = if (isRecurring &&
            event.endDate == null && event.resolvedEndDate == null
        ) {
            // A recurrence counts as open-ended only when both endDate and resolvedEndDate are
            // null.
            null
        } else {
            // A bounded event's lease runs from the last frozen date, not from the series end. If
            // that date is 10 March, the lease ends at local midnight on 9 April. Single events
            // always get a lease.
            LocalDate.parse(dates.last())
                .plus(LEASE_AFTER_LAST_DAYS, DateTimeUnit.DAY)
                .atStartOfDayIn(zone)
                .toEpochMilliseconds()
        }

        /**
         * Without a location, any map image is dropped. Without a map, the three map fields are
         * null.
         */
        val location = event.location?.let { geo ->
            PublishedLocation(
                name = geo.displayText,
                lat = geo.latitude,
                lon = geo.longitude,
                mapImageB64 = map?.let { B64.encode(it.bytes) },
                mapImageMediaType = map?.mediaType,
                mapAttribution = map?.attribution,
            )
        }

        val blob = PublishedEvent(
            revision = 0,
            title = event.title,
            colorHex = event.eventColour.lightColour.hexRgb,
            hostNote = options.from?.trim()?.takeIf { it.isNotEmpty() },
            timing = timing,
            repeat = repeat,
            location = location,
            description = description?.trim()?.takeIf { it.isNotEmpty() },
            notes = notesToSend(options, notes).map { f ->
                PublishedNote(
                    filename = f.filename.removeSuffix(".md"),
                    markdown = f.rawMarkdown,
                    modifiedAt = f.modifiedAtEpochMillis,
                )
            },
            createdAt = 0L,
            updatedAt = 0L,
        )
        return Built(blob, leaseUntil = lease)
    }

    /** Notes actually baked, in the attached notes' order. */
    private fun notesToSend(options: ShareOptions, notes: List<NoteFile>): List<NoteFile> {
        val wanted = options.notesToSend
        // Matching ignores a ".md" suffix, so "plan.md" and "plan" both match "plan". Notes keep
        // their attached order.
        return notes.filter { it.filename.removeSuffix(".md") in wanted }
    }

    // ── Per-child copies ─────────────────────────────────────────────────────

    /**
     * Build [shared]'s per-link blobs, keyed by link `rid`: one copy of
     * [base] per invite, one per +1 link, and one for the anyone link when
     * there is one.
     */
    fun blobsFor(base: PublishedEvent, shared: SharedEvent): Map<String, PublishedEvent> {
        val out = mutableMapOf<String, PublishedEvent>()

        for (invite in shared.invites) {
            // Every copy is keyed by its link rid. If two links share a rid, the later one
            // overwrites the earlier.
            out[invite.link.rid] = personCopy(base, shared.options, invite)
            for (place in invite.places) {
                for (link in place.links) {
                    out[link.rid] = plusOneCopy(base, shared.options, invite, place.slot)
                }
            }
        }

        // The anyone link carries no guest values, so filling just resolves
        // the notes against an empty map.
        shared.anyone?.let { anyone ->
            out[anyone.link.rid] = base.copy(
                notes = base.notes.mapNotNull { note ->
                    InviteNotes.fill(note.markdown, emptyMap())?.let { note.copy(markdown = it) }
                },
                replies = PublishedReplies(anyone.capacity),
            )
        }
        return out
    }

    private fun personCopy(base: PublishedEvent, options: ShareOptions, invite: Invite): PublishedEvent {
        // Host-asserted values (name, reference) beat anything typed.
        val values = valuesFor(invite.name, invite.reference, invite.values)
        // Allowed details follow the order of options.details and use only typed values. Missing
        // or blank values are skipped, and Name and Reference reach only the notes.
        val allowed = options.details.mapNotNull { d ->
            invite.values[d.name]
                ?.takeIf { it.isNotBlank() }
                ?.let { PublishedField(d.name, it) }
        }
        // A note is dropped from this copy when InviteNotes.fill returns null for it.
        return base.copy(
            invite = PublishedInvite(
                name = invite.name,
                note = invite.personalNote,
                allowedDetails = allowed,
                plusOnes = invite.places.map { place ->
                    PublishedPlusOnePlace(
                        place.slot,
                        place.links.map { PublishedChildLink(it.secret, it.fingerprint) },
                    )
                },
                role = "organiser",
                isPlusOne = false,
            ),
            notes = base.notes.mapNotNull { note ->
                InviteNotes.fill(note.markdown, values)?.let { note.copy(markdown = it) }
            },
            ticket = invite.reference
                ?.takeIf { invite.ticket }
                ?.let { ticket(it, ticketFields(options, invite.values)) },
            replies = PublishedReplies(capacity = 1),
        )
    }

    // A +1 copy fills notes from the inherited On-ticket details alone, so there is no Name or
    // Reference value.
    private fun plusOneCopy(base: PublishedEvent, options: ShareOptions, host: Invite, slot: Int): PublishedEvent {
        // A +1 inherits the host's non-blank On-ticket details.
        val inherited = options.details
            .filter { it.onTicket }
            .mapNotNull { d ->
                host.values[d.name]?.takeIf { it.isNotBlank() }?.let { d.name to it }
            }.toMap()
        // The +1 reference is the host reference plus the slot, so "A17" in slot 2 gives "A17-2".
        // There is no reference and no ticket when the host has none.
        val reference = host.reference?.let { "$it-$slot" }
        return base.copy(
            invite = PublishedInvite(
                name = null,
                guestName = host.name,
                allowedDetails = inherited.map { (k, v) -> PublishedField(k, v) },
                role = "host",
                isPlusOne = true,
            ),
            notes = base.notes.mapNotNull { note ->
                InviteNotes.fill(note.markdown, inherited)?.let { note.copy(markdown = it) }
            },
            ticket = if (host.ticket && reference != null) {
                // The +1 ticket fields are the same inherited details that are shown as
                // allowedDetails.
                ticket(reference, inherited.map { (k, v) -> PublishedField(k, v) })
            } else null,
            replies = PublishedReplies(capacity = 1),
        )
    }

    /** The typed details, then "Name" and "Reference" on top. */
    private fun valuesFor(
        name: String,
        reference: String?,
        typed: Map<String, String>,
    ): Map<String, String> = buildMap {
        // Typed values go in first so that "Name" and "Reference" overwrite any typed detail with
        // the same key.
        putAll(typed)
        put("Name", name)
        reference?.let { put("Reference", it) }
    }

    /** The fields a ticket carries: the non-blank details the host marked
     *  `On ticket`. */
    private fun ticketFields(options: ShareOptions, typed: Map<String, String>): List<PublishedField> =
        options.details.filter { it.onTicket }.mapNotNull { d ->
            typed[d.name]?.takeIf { it.isNotBlank() }?.let { PublishedField(d.name, it) }
        }

    /** QR payload = the reference. */
    private fun ticket(reference: String, fields: List<PublishedField>) =
        PublishedTicket(
            reference = reference,
            format = "QR",
            payload = reference,
            instruction = "Show this at the door.",
            fields = fields,
        )

    // ── Timing ───────────────────────────────────────────────────────────────

    private fun buildTiming(
        event: EventSeries,
        dates: List<String>,
        horizonEnd: LocalDate,
        zone: TimeZone,
    ): PublishedTiming {
        return when {
            // A date span is checked before allDay, so a span always carries its inclusive end
            // date.
            event.kind.isDateSpan -> {
                val inclusiveEnd = event.spanEndDateFor(event.startDate)
                PublishedTiming(
                    startDate = event.startDate.toString(),
                    endDate = inclusiveEnd.toString(),
                    allDay = true,
                    zone = zone.id,
                    expandedDates = dates,
                    horizonEnd = horizonEnd.toString(),
                )
            }
            event.allDay -> PublishedTiming(
                startDate = event.startDate.toString(),
                allDay = true,
                zone = zone.id,
                expandedDates = dates,
                horizonEnd = horizonEnd.toString(),
            )
            else -> {
                val start = event.time
                // The end can fall on a later day. 22:30 plus three hours gives 01:30 with
                // daysOffset 1, so endDate is set to the next day. A same-day end leaves endDate
                // null.
                val end = event.time.plusDuration(event.duration)
                PublishedTiming(
                    startDate = event.startDate.toString(),
                    startTime = clock(start.hour, start.minute),
                    endDate = if (end.daysOffset > 0)
                        event.startDate.plus(end.daysOffset, DateTimeUnit.DAY).toString()
                    else null,
                    endTime = clock(end.time.hour, end.time.minute),
                    zone = zone.id,
                    expandedDates = dates,
                    horizonEnd = horizonEnd.toString(),
                )
            }
        }
    }

    // Both parts are zero-padded, so (9, 5) gives "09:05".
    private fun clock(h: Int, m: Int): String =
        "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"

    // ── Recurrence ───────────────────────────────────────────────────────────

    private fun buildRepeat(
        event: EventSeries,
        today: LocalDate,
        windowStart: LocalDate,
        horizonEnd: LocalDate,
    ): PublishedRepeat {
        // A failed export is not fatal. The repeat block then has no RRULE and no exception dates,
        // and its fidelity is ENUMERATED.
        val export = runCatching { event.toIcsExport(today = today) }.getOrNull()
        // Only timed events pass a time-of-day into the RRULE string.
        val rrule = export?.recurrence?.rrule?.let { rr ->
            "RRULE:" + rr.toRRuleString(if (event.allDay) null else event.time)
        }
        // Exception dates only for NATIVE rules, limited to the shared window.
        val exDates = export?.recurrence
            ?.takeIf { it.fidelity == ExportFidelity.NATIVE }
            ?.exDates
            ?.filter { it >= windowStart && it <= horizonEnd }
            ?.map { it.toString() }
            .orEmpty()

        val segments = RuleSegments.of(event.dslRule)
        val parts = segments.map { seg -> part(seg, event.startDate, today) }

        // Non-blank description lines joined into one sentence, later lines
        // starting lowercase; falls back to the raw rule.
        val describedNl = describeRule(event.dslRule, event.startDate)
        // For example, lines "Every Monday" and "Except bank holidays" become "Every Monday,
        // except bank holidays". If no line has text, the raw DSL rule is used.
        val natural = describedNl
            .lines()
            .filter { it.isNotBlank() }
            .mapIndexed { i, line ->
                if (i == 0) line
                else line.replaceFirstChar { it.lowercase(Locale.ROOT) }
            }
            .joinToString(", ")
            .ifBlank { event.dslRule }

        return PublishedRepeat(
            rule = event.dslRule,
            nlDescription = natural,
            segments = parts,
            rrule = rrule,
            fidelity = (export?.recurrence?.fidelity ?: ExportFidelity.ENUMERATED).name,
            exDates = exDates,
            null,
        )
    }

    private fun part(
        segment: RuleSegment,
        seriesStart: LocalDate,
        today: LocalDate,
    ): PublishedRulePart {
        val raw = describeSegment(segment, seriesStart, ruleToNL)
        // Only the first character is uppercased, using Locale.ROOT so the result is the same on
        // every device.
        val nl = raw.replaceFirstChar { it.uppercase(Locale.ROOT) }
        // The hint is null when the bound it needs is missing. Segments that start later show
        // their start, ended segments show their last day, and segments in effect show their end
        // bound.
        val hint = when (RuleSegments.statusOn(segment, today, seriesStart)) {
            SegmentStatus.StartsLater ->
                segment.bounds.start?.let { "From ${shortDate(it)}" }
            SegmentStatus.Ended ->
                RuleSegments.lastDay(segment, seriesStart)?.let { "Until ${shortDate(it)}" }
            SegmentStatus.InEffect ->
                segment.bounds.end?.let { "Until ${shortDate(it)}" }
        }

        return PublishedRulePart(
            nlSegment = nl,
            isExclusion = segment.isExclusion,
            dateHint = hint,
        )
    }

    // ── dates ────────────────────────────────────────────────────────────────

    private fun shortDate(date: LocalDate): String =
        "${date.day} ${SHORT_MONTHS[date.month.number - 1]}"

    /** Bounds for the frozen date list and the lease. */
    companion object {
        const val HORIZON_DAYS = 365
        const val LOOK_BACK_DAYS = 7
        /**
         * The window spans at most 373 days, so a once-a-day series stays under this cap.
         */
        const val MAX_DATES = 400
        const val LEASE_AFTER_LAST_DAYS = 30

        private val B64: Base64.Default = Base64.Default

        // Fixed English month abbreviations.
        private val SHORT_MONTHS = listOf(
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )
    }
}
