package com.ralrazo.models

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalTime

/** The id of the placeholder tag that stands for "no tag". */
const val NO_TAG_ID = "no_tag"

/**
 * A label an item carries, with its colour in the light and dark theme (also held as the pair
 * [colourLightDark]) and the [defaults] a new item with this tag starts from. With no arguments it
 * is the "No Tag" placeholder.
 */
data class EventTag(
    val id: String = NO_TAG_ID,
    val name: String = "No Tag",
    val lightModeColour: Colour = Colour(158, 158, 158),
    val darkModeColour: Colour = Colour(117, 117, 117),
    val colourLightDark: ColourLightDark = ColourLightDark(lightModeColour, darkModeColour),
    val defaults: TagDefaults = TagDefaults(),
) {
    companion object {
        /** The placeholder for an item with no tag. */
        val none: EventTag = EventTag()

        /** A tag with the same colour in both themes. */
        fun fixed(id: String, name: String, colour: Colour): EventTag = EventTag(id, name, colour, colour)
    }
}

/** What a new item with a tag starts with; null or empty where the tag sets nothing. */
data class TagDefaults(
    val isAllDay: Boolean? = null,
    val defaultStartTime: LocalTime? = null,
    val defaultDuration: Duration? = null,
    val defaultDslRule: String? = null,
    val alarmNotifications: List<EventAlert> = emptyList(),
    val disabledOverallAlerts: Set<String> = emptySet(),
    val visibility: ViewVisibility? = null,
    val defaultLocation: Location? = null,
    val excludedMembers: Set<String> = emptySet(),
    val defaultNotePaths: List<String> = emptyList(),
    val defaultLinks: List<EventLink> = emptyList(),
    val defaultExternalCalendars: Map<String, String> = emptyMap(),
)

/** The tags without the "No Tag" placeholder, each id once, in order. */
fun List<EventTag>.normalisedTags(): List<EventTag> = filter { it.id != NO_TAG_ID }.distinctBy { it.id }

/**
 * The defaults of several tags together. A setting that only one tag sets, or that every tag
 * setting it agrees on, is taken; one that tags set differently is named in [conflicts] and left
 * unset. Alerts, links and note paths come from all the tags (each once), and the sets are joined.
 */
data class CombinedTagDefaults(
    val defaults: TagDefaults,
    val conflicts: List<String>,
) {
    /** The combined defaults, conflicting settings left unset. */
    fun resolve(): TagDefaults = defaults
}

/** The defaults of [tags] combined, in the order the tags are given. */
fun combineTagDefaults(tags: List<EventTag>): CombinedTagDefaults {
    val all = tags.map { it.defaults }
    val conflicts = mutableListOf<String>()
    fun <T : Any> agreed(name: String, pick: (TagDefaults) -> T?): T? {
        val set = all.mapNotNull(pick).distinct()
        if (set.size > 1) conflicts += name
        return set.singleOrNull()
    }
    val defaults = TagDefaults(
        isAllDay = agreed("isAllDay") { it.isAllDay },
        defaultStartTime = agreed("defaultStartTime") { it.defaultStartTime },
        defaultDuration = agreed("defaultDuration") { it.defaultDuration },
        defaultDslRule = agreed("defaultDslRule") { it.defaultDslRule?.takeIf(String::isNotBlank) },
        alarmNotifications = all.flatMap { it.alarmNotifications }.distinctBy { it.id },
        disabledOverallAlerts = all.flatMapTo(mutableSetOf()) { it.disabledOverallAlerts },
        visibility = agreed("visibility") { it.visibility },
        defaultLocation = agreed("defaultLocation") { it.defaultLocation },
        excludedMembers = all.flatMapTo(mutableSetOf()) { it.excludedMembers },
        defaultNotePaths = all.flatMap { it.defaultNotePaths }.distinct(),
        defaultLinks = all.flatMap { it.defaultLinks }.distinctBy { it.url },
        defaultExternalCalendars = all.fold(emptyMap()) { acc, d -> d.defaultExternalCalendars + acc },
    )
    return CombinedTagDefaults(defaults, conflicts)
}
