package com.ralrazo.ui.screens

import com.ralrazo.models.EventTag
import com.ralrazo.models.TagDefaults
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.VoronoiColourFinder
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

// Helpers for the tag form: turn the form state into an event tag, check whether a tag
// name is already used, and build the starting form state for a new or existing tag.

@OptIn(ExperimentalUuidApi::class)
fun TagFormState.toEventTag(existingId: String? = null): EventTag {
    // Reusing the id means the edited tag replaces the stored one instead of being added as a new
    // tag.
    val id = existingId ?: Uuid.random().toString()
    val themeColour = ThemeColourTransformer.createThemeColour(colour, ThemeColourTransformer.Theme.LIGHT)
    return EventTag(
        id = id,
        name = name.trim(),
        lightModeColour = themeColour.lightModeColour,
        darkModeColour = themeColour.darkModeColour,
        defaults = TagDefaults(
            isAllDay = isAllDay,
            defaultStartTime = defaultStartTime,
            defaultDuration = defaultDuration,
            defaultDslRule = defaultDslRule,
            alarmNotifications = alarmNotifications,
            disabledOverallAlerts = disabledOverallAlerts,
            visibility = visibility,
            defaultLocation = defaultLocation,
            excludedMembers = excludedMembers,
            defaultNotePaths = defaultNotePaths,
            defaultLinks = defaultLinks,
            defaultExternalCalendars = defaultExternalCalendars
        )
    )
}

fun isNameTaken(name: String, existingTags: List<EventTag>, editingId: String?): Boolean {
    val trimmedName = name.trim()
    // A blank name always counts as free.
    if (trimmedName.isEmpty()) return false
    // Names match after trimming both sides and ignoring case, so "Work " clashes with "work". The
    // tag being edited is skipped, so keeping its own name is not a clash.
    return existingTags.any { it.id != editingId && it.name.trim().equals(trimmedName, ignoreCase = true) }
}

private fun initialFormState(
    existingTag: EventTag?,
    existingTags: List<EventTag>,
    backgroundColour: Colour
): TagFormState {
    if (existingTag != null) {
        val defaults = existingTag.defaults
        return TagFormState(
            name = existingTag.name,
            colour = existingTag.lightModeColour,
            isAllDay = defaults.isAllDay,
            defaultDslRule = defaults.defaultDslRule,
            alarmNotifications = defaults.alarmNotifications,
            disabledOverallAlerts = defaults.disabledOverallAlerts,
            visibility = defaults.visibility,
            defaultStartTime = defaults.defaultStartTime,
            defaultDuration = defaults.defaultDuration,
            defaultLocation = defaults.defaultLocation,
            excludedMembers = defaults.excludedMembers,
            defaultNotePaths = defaults.defaultNotePaths,
            defaultLinks = defaults.defaultLinks,
            defaultExternalCalendars = defaults.defaultExternalCalendars
        )
    }
    // A new tag's colour is picked against the background and every existing tag's light-mode
    // colour. The RGB literal is used only if the hex string fails to parse.
    val defaultColour = VoronoiColourFinder(backgroundColour).defaultColour(
        existingColours = existingTags.map { it.lightModeColour },
        fallback = Colour.fromHex("#9C6B2E") ?: Colour(156, 107, 46)
    )
    return TagFormState(
        colour = defaultColour,
        isNew = true
    )
}
