/*
 * Converts the new-event form state and event drafts into flat snapshot records and rebuilds them
 * from those records. Enums are stored by name, colours as hex strings, durations as minute counts
 * and alert times as minute-of-day plus a day offset, and actions are spread over nullable fields.
 * Restoring is lenient: unknown enum names fall back to defaults, and blank links or numbers and
 * unreadable alerts are dropped one item at a time, so the rest still loads. Restored alerts are
 * rebuilt into a TreeSet ordered by offset, then id.
 */
package com.ralrazo.drafts

import com.ralrazo.data_classes.Duration
import com.ralrazo.data_classes.TimeWithDays
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.models.AlertAction
import com.ralrazo.models.AlertDevices
import com.ralrazo.models.AlertDisplayStyle
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.EventLink
import com.ralrazo.models.EventTag
import com.ralrazo.models.LaunchApp
import com.ralrazo.models.LinkKind
import com.ralrazo.models.LinkSource
import com.ralrazo.models.NotificationTriggerType
import com.ralrazo.models.PhoneNumber
import com.ralrazo.models.RecurrenceAnchor
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.Visibility
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.HourField
import com.ralrazo.ui.new_event.NewEventFormState
import com.ralrazo.ui.new_event.PeopleChoices
import com.ralrazo.ui.new_event.WhenMode

import kotlinx.datetime.LocalTime

/**
 * Captures every form field as plain values: hour fields and enums by name, the duration as total
 * minutes and colours as hex. Default alerts are sorted so the stored list has a stable order. The
 * reminder action is stored only through the launchApp and call accessors at the end of the file.
 */
fun NewEventFormState.toSnapshot(): EventFormSnapshot = EventFormSnapshot(
    title = title,
    description = description,
    startTime = startTime,
    endTime = endTime,
    statedHours = statedHours.mapTo(mutableSetOf()) { it.name },
    startDate = startDate,
    endDate = endDate,
    spanEndDate = spanEndDate,
    whenMode = whenMode.name,
    variantRules = variantRules,
    manualDatesMonth = manualDatesMonth,
    recurrenceDescription = recurrenceDescription,
    durationMinutes = duration.toTotalMinutes(),
    manualOverridesDsl = manualOverridesDsl,
    parsedDslRule = parsedDslRule,
    structuredNl = structuredNl,
    showParsedResult = showParsedResult,
    alerts = alarmNotifications.toList().map { it.toSnapshot() },
    disabledDefaultAlerts = disabledDefaultAlerts.sorted(),
    eventColourHex = eventColour.hex,
    isEventColourAuto = isEventColourAuto,
    hasEventColour = hasEventColour,
    fallbackColourHex = fallbackEventColour?.hex,
    colourPickedByUser = colourPickedByUser,
    allDay = allDay,
    occurrenceLimit = occurrenceLimit,
    location = location,
    links = links.map { it.toSnapshot() },
    phoneNumbers = phoneNumbers.map { it.toSnapshot() },
    people = people?.toSnapshot(),
    externalCalendars = externalCalendars,
    kind = kind.name,
    recurrenceAnchor = recurrenceAnchor.name,
    doNotInterrupt = doNotInterrupt,
    reminderAlertType = reminderAlertType.name,
    tagIds = tagIds,
    launchPackage = reminderAction.launchApp?.packageName,
    launchLabel = reminderAction.launchApp?.label,
    callNumber = reminderAction.call?.number,
    callName = reminderAction.call?.name,
    visibility = visibility.toNames(),
    visibilityTouched = visibilityTouched,
)

/**
 * Rebuilds form state with fixed defaults for unreadable names: NoRepeat, Event, OnSchedule and
 * ALARM. An unparseable colour becomes grey (158, 158, 158). Hour field names that match no
 * HourField are skipped. The reminder action gets no join fields, so it comes back as OpenApp,
 * Call or null.
 */
fun EventFormSnapshot.toFormState(): NewEventFormState = NewEventFormState(
    title = title,
    description = description,
    startTime = startTime,
    endTime = endTime,
    statedHours = statedHours.mapNotNullTo(mutableSetOf()) { enumOrNull<HourField>(it) },
    tagIds = tagIds,
    showParsedResult = showParsedResult,
    endDate = endDate,
    startDate = startDate,
    spanEndDate = spanEndDate,
    whenMode = enumOrNull<WhenMode>(whenMode) ?: WhenMode.NoRepeat,
    variantRules = variantRules,
    manualDatesMonth = manualDatesMonth,
    recurrenceDescription = recurrenceDescription,
    manualOverridesDsl = manualOverridesDsl,
    duration = Duration(minutes = durationMinutes),
    allDay = allDay,
    colourPickedByUser = colourPickedByUser,
    isEventColourAuto = isEventColourAuto,
    hasEventColour = hasEventColour,
    eventColour = Colour.fromHex(eventColourHex) ?: Colour(158, 158, 158),
    fallbackEventColour = fallbackColourHex?.let { Colour.fromHex(it) },
    parsedDslRule = parsedDslRule,
    structuredNl = structuredNl,
    occurrenceLimit = occurrenceLimit,
    location = location,
    links = links.mapNotNull { it.toLink() },
    phoneNumbers = phoneNumbers.mapNotNull { it.toPhoneNumber() },
    people = people?.toChoices(),
    externalCalendars = externalCalendars,
    kind = enumOrNull<CalendarItemKind>(kind) ?: CalendarItemKind.Event,
    recurrenceAnchor = enumOrNull<RecurrenceAnchor>(recurrenceAnchor) ?: RecurrenceAnchor.OnSchedule,
    doNotInterrupt = doNotInterrupt,
    reminderAlertType = enumOrNull<EventAlertType>(reminderAlertType) ?: EventAlertType.ALARM,
    alarmNotifications = alertSet(alerts.mapNotNull { it.toAlert() }),
    reminderAction = snapshotAction(launchPackage, launchLabel, callNumber, callName),
    visibility = visibility.toVisibility(),
    visibilityTouched = visibilityTouched,
    disabledDefaultAlerts = disabledDefaultAlerts.toSet(),
)

/**
 * Splits the light and dark colours into separate hex strings and keeps tags only as their ids.
 */
fun EventDraft.toSnapshot(): EventDraftSnapshot = EventDraftSnapshot(
    id = id,
    title = title,
    startTime = startTime,
    startDate = startDate,
    endDate = endDate,
    spanEndDate = spanEndDate,
    dslRule = dslRule,
    durationMinutes = duration.toTotalMinutes(),
    lightColourHex = eventColour.lightColour.hex,
    darkColourHex = eventColour.darkColour.hex,
    alerts = alarmNotifications.toList().map { it.toSnapshot() },
    allDay = allDay,
    occurrenceLimit = occurrenceLimit,
    excludedVariantIds = excludedVariantIds,
    location = location,
    tagIds = tags.map { it.id },
    kind = kind.name,
    recurrenceAnchor = recurrenceAnchor.name,
    doNotInterrupt = doNotInterrupt,
    visibility = visibility.toNames(),
    statedHours = statedHours.mapTo(mutableSetOf()) { it.name },
    endTime = endTime,
    people = people?.toSnapshot(),
    externalCalendars = externalCalendars,
    startAnchorOverride = startAnchorOverride,
    endAnchorOverride = endAnchorOverride,
)

/**
 * Tag ids are resolved through the given lookup, and any id it returns null for is dropped from
 * the draft.
 */
fun EventDraftSnapshot.toDraft(tagsById: (String) -> EventTag?): EventDraft {
    // Each half of the colour falls back to grey on its own, so a bad dark hex does not discard a
    // good light one.
    val light = Colour.fromHex(lightColourHex) ?: Colour(158, 158, 158)
    val dark = Colour.fromHex(darkColourHex) ?: Colour(158, 158, 158)
    return EventDraft(
        id = id,
        title = title,
        startTime = startTime,
        startDate = startDate,
        endDate = endDate,
        spanEndDate = spanEndDate,
        dslRule = dslRule,
        duration = Duration(minutes = durationMinutes),
        eventColour = ColourLightDark(lightColour = light, darkColour = dark),
        alarmNotifications = alertSet(alerts.mapNotNull { it.toAlert() }),
        allDay = allDay,
        occurrenceLimit = occurrenceLimit,
        excludedVariantIds = excludedVariantIds,
        location = location,
        tags = tagIds.mapNotNull { tagsById(it) },
        kind = enumOrNull<CalendarItemKind>(kind) ?: CalendarItemKind.Event,
        recurrenceAnchor = enumOrNull<RecurrenceAnchor>(recurrenceAnchor) ?: RecurrenceAnchor.OnSchedule,
        doNotInterrupt = doNotInterrupt,
        visibility = visibility.toVisibility(),
        startAnchorOverride = startAnchorOverride,
        endAnchorOverride = endAnchorOverride,
        statedHours = statedHours.mapNotNullTo(mutableSetOf()) { enumOrNull<HourField>(it) },
        endTime = endTime,
        people = people?.toChoices(),
        externalCalendars = externalCalendars,
    )
}

private fun EventLink.toSnapshot(): LinkSnapshot = LinkSnapshot(
    id = id,
    url = url,
    kind = kind.name,
    title = title,
    source = source.name,
    origin = origin,
    dismissed = dismissed,
)

/**
 * An unknown source name becomes USER.
 */
private fun LinkSnapshot.toLink(): EventLink? {
    if (url.isBlank()) return null // corrupt/blank → drop only this item, never the draft
    return EventLink(
        id = id,
        url = url,
        kind = enumOrNull<LinkKind>(kind) ?: LinkKind.OTHER, // corrupt kind → fallback, not drop
        title = title,
        source = enumOrNull<LinkSource>(source) ?: LinkSource.USER,
        origin = origin,
        dismissed = dismissed,
    )
}

private fun PhoneNumber.toSnapshot(): PhoneNumberSnapshot =
    PhoneNumberSnapshot(id = id, number = number, name = name)

private fun PhoneNumberSnapshot.toPhoneNumber(): PhoneNumber? {
    if (number.isBlank()) return null // corrupt/blank → drop only this number
    return PhoneNumber(id = id, number = number, name = name)
}

/**
 * The alert's action is spread over app, call and link fields, and only one group is filled for a
 * given action.
 */
private fun EventAlert.toSnapshot(): AlertSnapshot = AlertSnapshot(
    id = id,
    title = title,
    type = type.name,
    timeMinutes = time?.let { it.time.hour * 60 + it.time.minute },
    timeDaysOffset = time?.daysOffset ?: 0,
    triggerType = triggerType?.name,
    offsetMinutes = timeOffsetMinutes?.toTotalMinutes(),
    launchPackage = action.launchApp?.packageName,
    launchLabel = action.launchApp?.label,
    callNumber = action.call?.number,
    callName = action.call?.name,
    joinUrl = (action as? AlertAction.OpenLink)?.url,
    joinKind = (action as? AlertAction.OpenLink)?.kind?.name,
    linkTitle = (action as? AlertAction.OpenLink)?.title?.ifBlank { null },
    rings = AlertDevices.encode(rings),
    displayStyle = displayStyle.name,
    enabled = enabled,
)

// Per-item recovery: a corrupt alert → null (dropped), never throws out of the draft load.
private fun AlertSnapshot.toAlert(): EventAlert? = runCatching {
    // runCatching is inline, so the return inside it leaves toAlert directly. An exception from a
    // constructor, such as a stored time that yields hour 25, also ends as null.
    EventAlert(
        id = id,
        title = title,
        type = enumOrNull<EventAlertType>(type) ?: return null, // unknown → drop
        time = timeMinutes?.let {
            // Reverses the minute-of-day encoding, e.g. 450 gives LocalTime(7, 30).
            TimeWithDays(time = LocalTime(it / 60, it % 60), daysOffset = timeDaysOffset)
        },
        triggerType = triggerType?.let { enumOrNull<NotificationTriggerType>(it) },
        timeOffsetMinutes = offsetMinutes?.let { Duration(minutes = it) },
        action = snapshotAction(launchPackage, launchLabel, callNumber, callName, joinUrl, joinKind, linkTitle),
        displayStyle = enumOrNull<AlertDisplayStyle>(displayStyle) ?: AlertDisplayStyle.STANDARD,
        rings = AlertDevices.decode(rings),
        enabled = enabled,
    )
}.getOrNull()

/**
 * Orders alerts by their offset in minutes, with a null offset sorting before any number, then by
 * id. For example, offsets of 30, null and 10 come out as null, 10, 30.
 */
private fun alertSet(alerts: List<EventAlert>): TreeSet<EventAlert> =
    TreeSet(compareBy<EventAlert> { it.timeOffsetMinutes?.toTotalMinutes() }.thenBy { it.id }).apply {
        alerts.forEach { add(it) }
    }

private fun PeopleChoices.toSnapshot(): PeopleSnapshot = PeopleSnapshot(
    canSee = canSee,
    onCalendarOf = onCalendarOf,
    editableBy = editableBy,
    resendTo = resendTo,
)

private fun PeopleSnapshot.toChoices(): PeopleChoices = PeopleChoices(
    canSee = canSee,
    onCalendarOf = onCalendarOf,
    editableBy = editableBy,
    resendTo = resendTo,
)

/**
 * The order month, week, day, events is the layout toVisibility reads back by index 0 to 3, so
 * both must change together.
 */
private fun ViewVisibility.toNames(): List<String> = listOf(month, week, day, events).map { it.name }

private fun List<String>.toVisibility(): ViewVisibility {
    // Unknown or missing entries fall back to VISIBLE.
    fun at(index: Int): Visibility =
        getOrNull(index)?.let { enumOrNull<Visibility>(it) } ?: Visibility.VISIBLE

    // For example, a stored list of two names restores month and week from it and leaves day and
    // events VISIBLE.
    return ViewVisibility(
        month = at(0),
        week = at(1),
        day = at(2),
        events = at(3),
    )
}

/**
 * Scans the enum's values for an exact name match and returns null instead of throwing as valueOf
 * would. Names are compared case-sensitively.
 */
private inline fun <reified T : Enum<T>> enumOrNull(name: String): T? =
    enumValues<T>().firstOrNull { it.name == name }

/** Action rebuilt from the flat snapshot fields: [AlertAction.OpenApp] wins over
 *  [AlertAction.Call], which wins over [AlertAction.OpenLink] (restored from the
 *  link-join fields); none of them → null. */
private fun snapshotAction(
    launchApp: String?, launchLabel: String?,
    call: String?, calleeName: String?,
    joinUrl: String? = null, joinKind: String? = null, joinTitle: String? = null,
): AlertAction? = when {
    // The app branch needs only a non-null package, even a blank one, while the call and link
    // branches need non-blank text. A missing label, name or title becomes an empty string, and an
    // unknown link kind becomes OTHER.
    launchApp != null -> AlertAction.OpenApp(LaunchApp(launchApp, launchLabel.orEmpty()))
    !call.isNullOrBlank() -> AlertAction.Call(call, calleeName.orEmpty())
    !joinUrl.isNullOrBlank() ->
        AlertAction.OpenLink(
            url = joinUrl,
            kind = enumOrNull<LinkKind>(joinKind.orEmpty()) ?: LinkKind.OTHER,
            title = joinTitle.orEmpty(),
        )
    else -> null
}

/**
 * Reads the app from an OpenApp action and gives null for any other action or for no action.
 */
private val AlertAction?.launchApp: LaunchApp?
    get() = (this as? AlertAction.OpenApp)?.app

/**
 * Gives the action itself only when it is a Call, and null otherwise.
 */
private val AlertAction?.call: AlertAction.Call?
    get() = this as? AlertAction.Call
