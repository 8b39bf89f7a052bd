package com.ralrazo.data

import com.ralrazo.categories.toSelectorName
import com.ralrazo.models.EventSeries
import com.example.cal.SelectorRef
import com.example.cal.rules.utils.splitTopLevel

/**
 * Finds rules that need each other's days in a circle. A rule reaches another series through a
 * `Tag(…)` or `Event(…)` selector over your own events; selectors that name another person's
 * events (`Tag(Work@Sam)`) read their calendar and so never lead back here.
 */
object RuleLoopFinder {
    private val SELECTOR = Regex("(Tag|Event)\\(([^()@]+?)(@[^()]*)?\\)")

    /** Whether [series]' rule names other events of your own. */
    fun hasReferences(series: EventSeries): Boolean = referencesIn(series).isNotEmpty()

    /**
     * The shortest loop that leads from [series] back to it through [others]; null when there
     * is none. [series] stands in for any stored copy of itself among [others].
     */
    fun loopThrough(series: EventSeries, others: List<EventSeries>): RuleLoop? {
        val nodes = others.filter { it.id != series.id } + series
        // Breadth first, so the loop found is one of the shortest.
        val cameBy = HashMap<String, Pair<String, LoopLink>>()
        val queue = ArrayDeque(listOf(series))
        val seen = HashSet<String>()
        while (queue.isNotEmpty()) {
            val at = queue.removeFirst()
            if (!seen.add(at.id)) continue
            for ((clause, via) in referencesIn(at)) {
                for (next in reachedBy(via, nodes)) {
                    val link = LoopLink(at, clause, via)
                    if (next.id == series.id) return RuleLoop(chainTo(at.id, series.id, cameBy) + link)
                    if (next.id !in seen && next.id !in cameBy) {
                        cameBy[next.id] = at.id to link
                        queue.addLast(next)
                    }
                }
            }
        }
        return null
    }

    /** The first loop through any of [changed], looked for among [stored]. */
    fun loopThroughAny(changed: List<EventSeries>, stored: List<EventSeries>): RuleLoop? {
        val current = stored.filter { s -> changed.none { it.id == s.id } } + changed
        return changed.firstNotNullOfOrNull { loopThrough(it, current) }
    }

    /** The loop a saved [series] is part of, among the saved [stored] series. */
    fun standingLoopThrough(series: EventSeries, stored: List<EventSeries>): RuleLoop? =
        loopThrough(stored.firstOrNull { it.id == series.id } ?: series, stored)

    /**
     * [changed] with the stored series that follow them: their variants and inner events, and
     * theirs in turn.
     */
    fun withFollowers(changed: List<EventSeries>, stored: List<EventSeries>): List<EventSeries> {
        val result = LinkedHashMap<String, EventSeries>()
        changed.forEach { result[it.id] = it }
        var grew = true
        while (grew) {
            grew = false
            for (s in stored) {
                val parent = s.parentId ?: continue
                if (parent in result && s.id !in result) {
                    result[s.id] = s
                    grew = true
                }
            }
        }
        return result.values.toList()
    }

    /** Each clause of [series]' rule with each selector over your own events it holds. */
    internal fun referencesIn(series: EventSeries): List<Pair<String, SelectorRef>> =
        splitTopLevel(series.dslRule).flatMap { clause ->
            SELECTOR.findAll(clause)
                .filter { it.groupValues[3].isEmpty() }
                .map { m ->
                    val kind = if (m.groupValues[1] == "Tag") SelectorRef.Kind.TAG else SelectorRef.Kind.EVENT
                    clause to SelectorRef(kind, m.groupValues[2].trim())
                }
                .toList()
        }.distinct()

    /** The series among [candidates] that [via] names, owner aside. */
    internal fun namedBy(via: SelectorRef, candidates: List<EventSeries>): List<EventSeries> =
        candidates.filter { s ->
            !s.draft && when (via.kind) {
                SelectorRef.Kind.EVENT -> toSelectorName(s.title) == via.name
                SelectorRef.Kind.TAG -> s.tags.any { toSelectorName(it.name) == via.name }
            }
        }

    /** Your own series that [via] reaches. */
    private fun reachedBy(via: SelectorRef, nodes: List<EventSeries>): List<EventSeries> =
        namedBy(via, nodes).filter { it.ownerId == null }

    private fun chainTo(
        id: String,
        startId: String,
        cameBy: Map<String, Pair<String, LoopLink>>,
    ): List<LoopLink> {
        val chain = ArrayDeque<LoopLink>()
        var at = id
        while (at != startId) {
            val (from, link) = cameBy.getValue(at)
            chain.addFirst(link)
            at = from
        }
        return chain.toList()
    }
}

/**
 * Finds the clauses whose selectors reach only other people's events.
 */
object UnseenReferenceFinder {
    /** The references in [changed] that reach none of your own events among [stored], only theirs. */
    fun unseenIn(changed: List<EventSeries>, stored: List<EventSeries>): List<UnseenReference> {
        val all = stored.filter { s -> changed.none { it.id == s.id } } + changed
        return changed.flatMap { series ->
            RuleLoopFinder.referencesIn(series).mapNotNull { (clause, via) ->
                val named = RuleLoopFinder.namedBy(via, all)
                val theirs = named.filter { it.ownerId != null }
                if (theirs.isNotEmpty() && named.none { it.ownerId == null }) {
                    UnseenReference(series, clause, via, theirs)
                } else {
                    null
                }
            }
        }
    }
}
