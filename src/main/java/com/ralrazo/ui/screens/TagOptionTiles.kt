package com.ralrazo.ui.screens

import com.ralrazo.links.linksSummary
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventAlertType
import com.ralrazo.models.SharingMember
import com.ralrazo.models.visible
import com.ralrazo.ui.components.EventOption
import com.ralrazo.ui.components.OptionTileSpec
import com.ralrazo.ui.components.toTile
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import com.ralrazo.ui.new_event.PeopleSheetRules
import com.ralrazo.ui.new_event.alertSubLine

/**
 * The tag edit form's option tiles. A tag carries DEFAULTS rather than event
 * data, so each tile summarises the tag's default for that option.
 *
 * The People tile is only shown when there are [members]; the external
 * calendar tile only when [externalCalendars] is supplied by the caller.
 */
fun tagOptionTiles(
    form: TagFormState,
    overallOn: List<EventAlert>,
    members: List<SharingMember>,
    externalCalendars: ExternalCalendarsOptions?,
    onOpen: (TagOptionSheet) -> Unit
): List<OptionTileSpec> = buildList {
    // Tiles appear in the order added here; People and External calendar come last, and only when
    // available.
    add(alertTile(EventOption.ALARMS, EventAlertType.ALARM, form, overallOn) {
        onOpen(TagOptionSheet.Alarms)
    }.withHelp(OPTIONS_TOPIC))
    add(alertTile(EventOption.NOTIFICATIONS, EventAlertType.NOTIFICATION, form, overallOn) {
        onOpen(TagOptionSheet.Notifications)
    }.withHelp(OPTIONS_TOPIC))
    // A blank location text still shows "None" but counts as set, since only null means unset.
    add(EventOption.LOCATIONS.toTile(
        subLine = form.defaultLocation?.displayText?.ifBlank { null } ?: "None",
        isSet = form.defaultLocation != null,
        onClick = { onOpen(TagOptionSheet.Locations) },
    ).withHelp(OPTIONS_TOPIC))
    add(EventOption.NOTES.toTile(
        subLine = notesSubLine(form.defaultNotePaths.size),
        isSet = form.defaultNotePaths.isNotEmpty(),
        onClick = { onOpen(TagOptionSheet.Notes) },
    ).withHelp("tag.notes"))
    // Set only when a visible link exists; hidden links alone leave the tile unset.
    add(EventOption.LINKS.toTile(
        subLine = linksSummary(form.defaultLinks),
        isSet = form.defaultLinks.visible.isNotEmpty(),
        onClick = { onOpen(TagOptionSheet.Links) },
    ).withHelp(OPTIONS_TOPIC))
    if (members.isNotEmpty()) {
        // The summary gets the included members, which is all members minus the excluded ones:
        // members A, B, C with B excluded gives {A, C}. The tile is set only once someone is
        // excluded.
        add(EventOption.PEOPLE.toTile(
            subLine = PeopleSheetRules.summary(members, members.map { it.memberId }.toSet() - form.excludedMembers),
            isSet = form.excludedMembers.isNotEmpty(),
            onClick = { onOpen(TagOptionSheet.People) },
        ).withHelp("tag.people"))
    }
    if (externalCalendars != null) {
        // Summarise the form's edited defaults rather than the ones the caller passed in.
        val shown = externalCalendars.copy(current = form.defaultExternalCalendars)
        add(EventOption.EXTERNAL_CALENDAR.toTile(
            subLine = shown.summary,
            isSet = shown.isShared,
            onClick = { onOpen(TagOptionSheet.ExternalCalendar) },
        ).withHelp(OPTIONS_TOPIC))
    }
}

private fun alertTile(
    option: EventOption,
    type: EventAlertType,
    form: TagFormState,
    overallOn: List<EventAlert>,
    onClick: () -> Unit
): OptionTileSpec {
    // The tile is set when the tag has its own alerts of this type, or overall has any of this
    // type on.
    val own = form.alarmNotifications.filter { it.type == type }
    val defaults = overallOn.count { it.type == type }
    return option.toTile(
        subLine = alertSubLine(own, defaults),
        isSet = own.isNotEmpty() || defaults > 0,
        onClick = onClick,
    )
}

// A compact count of the tag's default notes.
private fun notesSubLine(count: Int): String = when (count) {
    0 -> "None"
    1 -> "1 note"
    else -> "$count notes"
}

// Help topic shared by the tiles that have no topic of their own;
// People and Notes use their own.
private const val OPTIONS_TOPIC = "tag.options"
private fun OptionTileSpec.withHelp(topic: String): OptionTileSpec = copy(helpTopic = topic)
