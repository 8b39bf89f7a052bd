package com.ralrazo.models

import com.ralrazo.data.location.Location
import com.ralrazo.data_classes.Duration
import com.ralrazo.datatypes.TreeSet
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * A calendar item and every occurrence its rule gives. [dslRule] is the rule in the app's own
 * language ("Mon, Wed"; "" for a one-off on [startDate]); [startDate] and [endDate] bound it,
 * [occurrenceLimit] caps how many occurrences it has. [startAnchor] and [endAnchor] hold the first
 * occurrence's start and end, and so the time of day and the zone the times were given in;
 * [duration] is how long each occurrence lasts, and a date span runs on to [spanEndDate]. The
 * hours the user stated themselves are [declaredTime], [declaredEnd] and [declaredDuration]; the
 * others are inherited from a base or worked out. [resolvedEndDate] caches the last day the rule
 * reaches ([resolvedEndStale] when it needs working out again). [isImported] marks a series that
 * came in from another calendar, [isPrivate] one kept to its owner, and [audienceFixed] an
 * audience settled to the sharing defaults rather than left to inherit.
 *
 * A series can stand alone or be tied to others by [relation]: its variants and inner events are
 * held in [variantEvents] and [innerEvents], and point back through [baseVariantEvent] and
 * [outerEvent]. Those back references are left out of equality, hashing and [toString].
 */
data class EventSeries(
    val id: String,
    val title: String,
    val slug: String = "",
    val startAnchor: DateTimeAnchor,
    val endAnchor: DateTimeAnchor,
    val startDate: LocalDate,
    val endDate: LocalDate? = null,
    val spanEndDate: LocalDate? = null,
    val dslRule: String = "",
    val qualifier: String? = null,
    val duration: Duration = Duration(1),
    val eventColour: ColourLightDark = ColourLightDark(Colour(180, 83, 9), Colour(100, 46, 5)),
    val tags: List<EventTag> = emptyList(),
    val alerts: TreeSet<EventAlert> = emptyAlertSet(),
    val disabledDefaultAlerts: Set<String> = emptySet(),
    val followsBaseAlerts: Boolean = true,
    val location: Location? = null,
    val links: List<EventLink> = emptyList(),
    val phoneNumbers: List<PhoneNumber> = emptyList(),
    val tasks: EventTasks = EventTasks(),
    val allDay: Boolean = false,
    val draft: Boolean = false,
    val isImported: Boolean = false,
    val isPrivate: Boolean = false,
    val kind: CalendarItemKind = CalendarItemKind.Event,
    val recurrenceAnchor: RecurrenceAnchor = RecurrenceAnchor.OnSchedule,
    val occurrenceLimit: Int? = null,
    val resolvedEndDate: LocalDate? = null,
    val resolvedEndStale: Boolean = false,
    val doNotInterrupt: Boolean = false,
    val visibility: ViewVisibility = ViewVisibility.ALL_INHERIT,
    val ownerId: String? = null,
    val audience: EventAudience = EventAudience.Inherit,
    val audienceFixed: Boolean = false,
    val publishAsBusy: Boolean = false,
    val busyFor: Set<String>? = null,
    val onCalendarOf: Set<String> = emptySet(),
    val editableBy: Set<String> = emptySet(),
    var relation: EventRelation = EventRelation.Standalone,
    var parentId: String? = null,
    val innerAnchor: InnerEventAnchor = InnerEventAnchor.FixedDate,
    val innerAnchorOffsetDays: Int = 0,
    val innerAnchorOffsetMinutes: Int = 0,
    val declaredTime: Inheritable<LocalTime> = Inheritable.Inherit,
    val declaredEnd: Inheritable<LocalTime> = Inheritable.Inherit,
    val declaredDuration: Inheritable<Duration> = Inheritable.Inherit,
    val innerEvents: MutableSet<EventSeries> = HashSet(),
    val variantEvents: MutableSet<EventSeries> = HashSet(),
    val excludedVariantIds: MutableSet<String> = mutableSetOf(),
    var outerEvent: EventSeries? = null,
    var baseVariantEvent: EventSeries? = null,
) {
    /** Holds [variant] as a variant of this series, pointing it back here. */
    fun addVariantEvent(variant: EventSeries) {
        // A copy shares its sets with the series it came from, so the held object may already be here.
        if (variantEvents.none { it === variant }) {
            variantEvents.removeAll { it.id == variant.id }
            variantEvents.add(variant)
        }
        variant.baseVariantEvent = this
    }

    /** Holds [inner] inside this series, pointing it back here. */
    fun addInnerEvent(inner: EventSeries) {
        if (innerEvents.none { it === inner }) {
            innerEvents.removeAll { it.id == inner.id }
            innerEvents.add(inner)
        }
        inner.outerEvent = this
    }

    private fun ownFields(): List<Any?> = listOf(
        id, title, slug, startAnchor, endAnchor, startDate, endDate, spanEndDate, dslRule, qualifier,
        duration, eventColour, tags, alerts, disabledDefaultAlerts, followsBaseAlerts, location, links,
        phoneNumbers, tasks, allDay, draft, isImported, isPrivate, kind, recurrenceAnchor, occurrenceLimit,
        resolvedEndDate, resolvedEndStale, doNotInterrupt, visibility, ownerId, audience, audienceFixed,
        publishAsBusy, busyFor, onCalendarOf, editableBy, relation, parentId, innerAnchor,
        innerAnchorOffsetDays, innerAnchorOffsetMinutes, declaredTime, declaredEnd, declaredDuration,
        innerEvents, variantEvents.map { it.id }.toSet(), excludedVariantIds,
    )

    override fun equals(other: Any?): Boolean =
        this === other || (other is EventSeries && ownFields() == other.ownFields())

    override fun hashCode(): Int = ownFields().hashCode()

    override fun toString(): String =
        "EventSeries(id=$id, title=$title, startDate=$startDate, dslRule=$dslRule, kind=$kind, relation=$relation)"
}
