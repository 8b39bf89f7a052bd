package com.ralrazo.save

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data_classes.plusDuration
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventAudience
import com.ralrazo.models.EventHours
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.Inheritable
import com.ralrazo.models.toSlug
import com.ralrazo.models.withHours
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.PeopleChoices

/*
 * Translation between the editing surface's [EventDraft] and the domain models.
 *
 * Anchors: the draft's start / end anchor overrides win when present. Otherwise a
 * preview derives floating anchors from the draft's start date and times, and an
 * edited series keeps the anchors produced by applying the draft's hours.
 */

/**
 * Builds the request used to save the current state of the draft.
 */
fun EventDraft.toCreateEventRequest(
    currentTheme: ThemeColourTransformer.Theme = ThemeColourTransformer.Theme.LIGHT
): CreateEventRequest {
    Logger.debug(
        LogTags.INNER_EVENT,
        "toCreateEventRequest -- Mapping draft to CreateEventRequest for title=$title",
    )
    // Both fields use safe calls because the outer draft may be null.
    Logger.debug(
        LogTags.INNER_EVENT,
        "toCreateEventRequest -- outerEventDraft - Title ${outerEventDraft?.title} ID ${outerEventDraft?.id}",
    )
    return CreateEventRequest(
        id = id,
        title = title,
        time = startTime,
        tags = tags,
        date = startDate,
        endDate = endDate,
        spanEndDate = spanEndDate,
        dslRule = dslRule,
        duration = duration.toString(),
        alarmNotifications = alarmNotifications,
        currentTheme = currentTheme,
        allDay = allDay,
        eventColour = eventColour,
        occurrenceLimit = occurrenceLimit,
        location = location,
        kind = kind,
        recurrenceAnchor = recurrenceAnchor,
        doNotInterrupt = doNotInterrupt,
        visibility = visibility,
        hours = EventHours(
            // A stated hour field is pinned (Set); an unstated one inherits from the parent.
            start = if (HourField.Start in statedHours) {
                Inheritable.Set(startTime)
            } else {
                Inheritable.Inherit
            },
            end = Inheritable.of(endTime),
            duration = if (HourField.Duration in statedHours) {
                // Duration is stored as Set only when the user stated it. Otherwise it inherits,
                // even though the request's duration string still carries the draft value.
                Inheritable.Set(duration)
            } else {
                Inheritable.Inherit
            },
        ),
        links = links.orEmpty(),
        phoneNumbers = phoneNumbers.orEmpty(),
        disabledDefaultAlerts = disabledDefaultAlerts.orEmpty(),
        startAnchorOverride = startAnchorOverride,
        endAnchorOverride = endAnchorOverride,
    )
}

/**
 * Minimal [EventSeries] projection of this draft, suitable for an in-memory preview.
 * The fields not represented by the draft are left at their defaults.
 */
fun EventDraft.asPreviewSeries(): EventSeries {
    // Only the time of this sum is used. The inferred end anchor stays on startDate.
    val inferredEnd = startTime.plusDuration(duration)
    // Override anchors win. Otherwise both floating anchors sit on startDate.
    return EventSeries(
        id = id,
        title = title,
        eventColour = eventColour,
        startAnchor = startAnchorOverride
            ?: DateTimeAnchor.floating(date = startDate, time = startTime),
        endAnchor = endAnchorOverride
            ?: DateTimeAnchor.floating(date = startDate, time = inferredEnd.time),
        tags = tags,
        startDate = startDate,
        endDate = endDate,
        spanEndDate = spanEndDate,
        dslRule = dslRule,
        duration = duration,
        location = location,
        links = links.orEmpty(),
        phoneNumbers = phoneNumbers.orEmpty(),
        alerts = alarmNotifications,
        allDay = allDay,
        kind = kind,
        visibility = visibility,
    )
}

/**
 * Draft → brand-new row: the preview projection keyed by a slug of the draft's title.
 */
fun EventDraft.asNewRow(): EventSeries =
    asPreviewSeries().copy(
        slug = title.toSlug(),
    )

/**
 * Re-addresses this series as a variant of [base]. When this series has no tags of its
 * own, it takes [base]'s.
 */
fun EventSeries.asVariantOf(base: EventSeries): EventSeries =
    copy(
        tags = tags.ifEmpty { base.tags },
        relation = EventRelation.Variant,
        parentId = base.id,
    )

/**
 * Applies the draft's values to this series. Collections and anchors the draft leaves
 * unset fall back to this series' own (or, for anchors, to those produced by the
 * draft's hours).
 */
fun EventSeries.withDraftValues(draft: EventDraft): EventSeries {
    Logger.debug(
        LogTags.INNER_EVENT,
        "withDraftValues -- Applying draft values to event id=$id",
        eventId = id,
    )
    // Hours are applied first so that, when the draft has no anchor overrides, the anchors come
    // from the draft's start time and duration. The copy below then overwrites the remaining
    // fields with the draft's values.
    val timed = withHours(draft.startTime, draft.duration)
    // Links, phone numbers, excluded variants and disabled alerts keep this series' values only
    // when the draft's value is null. Tags and notifications are always replaced, so an empty
    // draft list clears them. isPrivate is always reset to false.
    return timed.copy(
        title = draft.title,
        eventColour = draft.eventColour,
        startAnchor = draft.startAnchorOverride ?: timed.startAnchor,
        endAnchor = draft.endAnchorOverride ?: timed.endAnchor,
        tags = draft.tags,
        startDate = draft.startDate,
        endDate = draft.endDate,
        spanEndDate = draft.spanEndDate,
        dslRule = draft.dslRule,
        location = draft.location,
        links = draft.links ?: links,
        phoneNumbers = draft.phoneNumbers ?: phoneNumbers,
        alerts = draft.alarmNotifications,
        excludedVariantIds = (draft.excludedVariantIds ?: excludedVariantIds).toHashSet(),
        allDay = draft.allDay,
        isPrivate = false,
        kind = draft.kind,
        recurrenceAnchor = draft.recurrenceAnchor,
        doNotInterrupt = draft.doNotInterrupt,
        visibility = draft.visibility,
        disabledDefaultAlerts = draft.disabledDefaultAlerts ?: disabledDefaultAlerts,
        occurrenceLimit = draft.occurrenceLimit,
    ).withPeople(draft.people)
}

private fun EventSeries.withPeople(people: PeopleChoices?): EventSeries {
    // With no people choices, the audience, attendees and editors stay as they are on this series.
    if (people == null) return this
    // Both sets are intersected with canSee, so nobody can attend or edit the event without being
    // able to see it.
    val canSee = EventAudience.Members(people.canSee)
    return copy(
        audience = canSee,
        onCalendarOf = people.onCalendarOf.intersect(people.canSee),
        editableBy = people.editableBy.intersect(people.canSee),
    )
}
