package com.ralrazo.sharing

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventResponse
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag

/**
 * Decides whether and how an event that a member owns stands on this member's calendar, so every
 * view answers the question the same way.
 */
object OnYourCalendar {

    /** Id prefix of the tags that come preloaded. */
    private const val PRELOADED_TAG_PREFIX = "preloaded-"

    /** Whether the event has an owner and this member is among those who may edit it. */
    fun letsYouEdit(event: EventSeries, selfMemberId: String?): Boolean =
        event.ownerId != null && selfMemberId != null && event.editableBy.contains(selfMemberId)

    /** Whether the event is on this member's calendar and was neither hidden nor declined. */
    fun includes(
        event: EventSeries,
        selfMemberId: String?,
        responses: Map<Pair<String, String>, EventResponse>,
    ): Boolean = status(event, selfMemberId, responses) == OnYourCalendarStatus.OnIt

    /**
     * Whether the event rings on this phone: always for an event without an owner, otherwise only
     * while it [includes] this member.
     */
    fun rings(
        event: EventSeries,
        selfMemberId: String?,
        responses: Map<Pair<String, String>, EventResponse>,
    ): Boolean = event.ownerId == null || includes(event, selfMemberId, responses)

    /**
     * Where the event stands on this member's calendar, or [OnYourCalendarStatus.NotPutThere] if
     * it has no owner, there is no member, or the owner did not put it on this member's calendar.
     */
    fun status(
        event: EventSeries,
        selfMemberId: String?,
        responses: Map<Pair<String, String>, EventResponse>,
    ): OnYourCalendarStatus {
        // Checked first: an event without an owner never counts as on a member's calendar, and
        // rings lets such an event ring regardless.
        if (event.ownerId == null) return OnYourCalendarStatus.NotPutThere
        val self = selfMemberId ?: return OnYourCalendarStatus.NotPutThere
        // Responses are only looked up for members listed in onCalendarOf.
        if (self !in event.onCalendarOf) return OnYourCalendarStatus.NotPutThere
        // A response filed under the answered id wins; one filed under this event's own id is
        // the fallback.
        val mine = responses[answeredId(event) to self] ?: responses[event.id to self]
        // This when is an expression without else, so a new EventResponse value will not compile
        // until it is handled here.
        return when (mine) {
            null -> OnYourCalendarStatus.OnIt
            EventResponse.HIDDEN -> OnYourCalendarStatus.Hidden
            EventResponse.DECLINED -> OnYourCalendarStatus.Declined
            EventResponse.ACCEPTED -> OnYourCalendarStatus.OnIt
        }
    }

    /** Whether [tagId] names one of the preloaded tags. */
    fun isPreloaded(tagId: String): Boolean = tagId.startsWith(PRELOADED_TAG_PREFIX)

    /** The id a member's response to this event is filed under: its parent's, if it has one. */
    fun answeredId(event: EventSeries): String = event.parentId ?: event.id

    /**
     * Returns the instance with the event's tags swapped for this member's tags of the same name,
     * so the event is drawn with your labels. Tags without a match are kept as they are.
     */
    fun withYourTags(instance: EventInstance, yourTags: List<EventTag>): EventInstance {
        // The none tag is dropped up front, so it is never matched and never kept in the copy.
        val theirs = instance.event.tags.filter { it.id != EventTag.none.id }
        val theirIds = theirs.mapTo(LinkedHashSet()) { it.id }
        // Candidates are your tags the event does not already carry by id, plus any preloaded
        // ones; they are matched by trimmed, lowercased name.
        val yours = yourTags.filter {
            it.id != EventTag.none.id && (it.id !in theirIds || isPreloaded(it.id))
        }
        // Names can collide after trimming and lowercasing, e.g. " Work" and "work"; associateBy
        // keeps the later one.
        val byName = yours.associateBy { it.name.trim().lowercase() }
        // Distinct by id, because two of the event's tags can match the same tag of yours.
        val yourEvent =
            instance.event.copy(tags = theirs.map { byName[it.name.trim().lowercase()] ?: it }.distinctBy { it.id })
        // Only an event with no tags skips the copy; one carrying just the none tag comes back
        // with no tags.
        return if (instance.event.tags.isEmpty()) instance else instance.copy(event = yourEvent)
    }
}
