package com.ralrazo.data

import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries

/**
 * Works out which events go with a tag that is being deleted. Only the user's own events
 * that are not drafts are considered.
 */
object TagDeletion {
    /** Relations of events that hang below a parent event. */
    private val CHILD_RELATIONS =
        setOf(EventRelation.Variant, EventRelation.SingleInstanceVariant, EventRelation.InnerEvent)

    /** How many ancestors are followed at most. */
    private const val MAX_DEPTH = 16

    private class TaggedEvent(
        val row: EventSeries,
        val tagIds: Set<String>,
    )

    /**
     * Every root event together with the tags carried by it and by its continuations.
     * A continuation whose parent is missing counts as a root of its own.
     */
    private fun families(
        own: List<EventSeries>,
        byId: Map<String, EventSeries>,
    ): List<TaggedEvent> {
        /**
         * Continuations whose parent is missing are not grouped here; they become roots
         * themselves.
         */
        val continuations =
            own
                .filter { it.relation == EventRelation.Continuation && it.parentId != null && it.parentId in byId }
                .groupBy { it.parentId!! }
        return own
            .filter { series ->
                series.relation == EventRelation.Standalone ||
                    (series.relation == EventRelation.Continuation && series.parentId !in byId)
            }.map { root ->
                val members = listOf(root) + (continuations[root.id] ?: emptyList())
                // Tags of the root and all its continuations are merged, so the family is one unit
                // whose row is the root.
                TaggedEvent(root, members.flatMapTo(mutableSetOf()) { member -> member.tags.map { it.id } })
            }
    }

    /** Child events that carry the tag themselves while their parent does not. */
    private fun ownTaggedChildren(
        own: List<EventSeries>,
        byId: Map<String, EventSeries>,
        tagId: String,
    ): List<TaggedEvent> =
        own
            .filter { child ->
                child.relation in CHILD_RELATIONS &&
                    child.tags.any { it.id == tagId } &&
                    byId[child.parentId]?.tags?.none { it.id == tagId } != false
            }.map { child ->
                TaggedEvent(child, child.tags.mapTo(mutableSetOf()) { it.id })
            }

    /** The events carrying the tag, each once, and the user's own events by id. */
    private fun units(
        events: List<EventSeries>,
        tagId: String,
    ): Pair<List<TaggedEvent>, Map<String, EventSeries>> {
        // Only events with no owner that are not drafts are kept; a parent outside this set counts
        // as missing.
        val own = events.filter { it.ownerId == null && !it.draft }
        val byId = own.associateBy { it.id }
        // A child is added on its own only when its parent lacks the tag; a parent missing from
        // byId counts as lacking it.
        val tagged = families(own, byId).filter { tagId in it.tagIds } + ownTaggedChildren(own, byId, tagId)
        // distinctBy keeps the first entry per id, so a row listed twice in events is counted
        // once.
        return tagged.distinctBy { it.row.id } to byId
    }

    /**
     * How many events carry the tag, and how many of them carry no other tag.
     */
    fun counts(
        events: List<EventSeries>,
        tagId: String,
    ): TagEventCounts {
        val (tagged) = units(events, tagId)
        return TagEventCounts(
            tagged.size,
            tagged.count { it.tagIds == setOf(tagId) },
        )
    }

    /**
     * The events to delete for the given choice. An event whose ancestor is deleted as
     * well is left out.
     */
    fun eventsToDelete(
        events: List<EventSeries>,
        tagId: String,
        choice: TagEventChoice,
    ): List<EventSeries> {
        val (tagged, byId) = units(events, tagId)

        val chosen =
            when (choice) {
                TagEventChoice.KeepEvents -> emptyList()
                // The merged set must be exactly this tag: a root tagged {a} with a continuation
                // tagged {a, b} is not chosen.
                TagEventChoice.OnlyTagEvents -> tagged.filter { it.tagIds == setOf(tagId) }
                TagEventChoice.AllEvents -> tagged
            }.map { it.row }

        val chosenIds = chosen.mapTo(mutableSetOf()) { it.id }
        // A row is dropped when any of its ancestors, up to MAX_DEPTH, is also chosen.
        return chosen.filter { row ->
            ancestorsOf(row, byId).none { it in chosenIds }
        }
    }

    /** The ids of the row's ancestors, nearest first, at most [MAX_DEPTH] of them. */
    private fun ancestorsOf(
        row: EventSeries,
        byId: Map<String, EventSeries>,
    ): List<String> =
        generateSequence(row.parentId) { byId[it]?.parentId }
            .take(MAX_DEPTH)
            .toList()
}
