package com.ralrazo.sharing.sync.models

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.ViewVisibility
import com.ralrazo.models.Visibility
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

/** A tag's [TagDefaults] as a record or a snapshot carries them. */
@Serializable
data class SharedTagDefaults(
    val isAllDay: Boolean? = null,
    val defaultStartTime: String? = null,
    val defaultDurationMinutes: Int? = null,
    val defaultDslRule: String? = null,
    val alarmNotifications: List<SharedAlert> = emptyList(),
    val disabledOverallAlerts: Set<String> = emptySet(),
    /** The visibility in the month, week, day and events views, by name. */
    val visibility: List<String>? = null,
    val defaultLocation: Location? = null,
    val excludedMembers: Set<String> = emptySet(),
    val defaultNotePaths: List<String> = emptyList(),
    /** Each default link as its id, url, kind and title. */
    val defaultLinks: List<List<String>> = emptyList(),
    val defaultExternalCalendars: Map<String, String> = emptyMap(),
) {
    /** The defaults this stands for; a value not understood here is left unset. */
    fun toTagDefaults(): TagDefaults = TagDefaults(
        isAllDay = isAllDay,
        defaultStartTime = defaultStartTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() },
        defaultDuration = defaultDurationMinutes?.let { Duration.fromMinutes(it) },
        defaultDslRule = defaultDslRule,
        alarmNotifications = alarmNotifications.mapNotNull { it.toEventAlert() },
        disabledOverallAlerts = disabledOverallAlerts,
        visibility = visibility?.let(::viewVisibilityOf),
        defaultLocation = defaultLocation,
        excludedMembers = excludedMembers,
        defaultNotePaths = defaultNotePaths,
        defaultLinks = defaultLinks.mapNotNull { parts ->
            if (parts.size < 4) return@mapNotNull null
            val kind = LinkKind.entries.firstOrNull { it.name == parts[2] } ?: LinkKind.OTHER
            EventLink(id = parts[0], url = parts[1], kind = kind, title = parts[3])
        },
        defaultExternalCalendars = defaultExternalCalendars,
    )

    companion object {
        fun of(defaults: TagDefaults): SharedTagDefaults = SharedTagDefaults(
            isAllDay = defaults.isAllDay,
            defaultStartTime = defaults.defaultStartTime?.toString(),
            defaultDurationMinutes = defaults.defaultDuration?.toTotalMinutes(),
            defaultDslRule = defaults.defaultDslRule,
            alarmNotifications = defaults.alarmNotifications.map(SharedAlert::of),
            disabledOverallAlerts = defaults.disabledOverallAlerts,
            visibility = defaults.visibility?.let(::namesOf),
            defaultLocation = defaults.defaultLocation,
            excludedMembers = defaults.excludedMembers,
            defaultNotePaths = defaults.defaultNotePaths,
            defaultLinks = defaults.defaultLinks.map { listOf(it.id, it.url, it.kind.name, it.title) },
            defaultExternalCalendars = defaults.defaultExternalCalendars,
        )
    }
}

/** [visibility] as the names of its month, week, day and events values. */
internal fun namesOf(visibility: ViewVisibility): List<String> =
    listOf(visibility.month, visibility.week, visibility.day, visibility.events).map { it.name }

/** The visibility [names] stand for, or null when they are not four known names. */
internal fun viewVisibilityOf(names: List<String>): ViewVisibility? {
    val values = names.map { name -> Visibility.entries.firstOrNull { it.name == name } ?: return null }
    if (values.size != 4) return null
    return ViewVisibility(values[0], values[1], values[2], values[3])
}
