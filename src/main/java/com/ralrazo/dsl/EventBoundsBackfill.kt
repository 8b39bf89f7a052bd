package com.ralrazo.dsl

import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventSeries

/**
 * Migration that bounds the rules of existing events and persists the ones
 * whose bounds changed.
 */
object EventBoundsBackfill {

    /**
     * Returns how many events were written this run. Failures on any single
     * event are logged via [Logger], not thrown, so the rest of the batch
     * still runs.
     */
    fun run(repository: EventRepository): Int {
        var written = 0
        for (node in everyNode(repository)) {
            val bounded = runCatching {
                boundRule(node.dslRule, node.startDate, node.endDate, node.occurrenceLimit)
            }.onFailure { e ->
                Logger.warning(LogTags.EVENT_REPOSITORY, "Bounds backfill: could not bound '${node.title}': ${e.message}")
            }.getOrNull() ?: continue
            // An event is written and counted only when at least one of the four fields differs
            // from the stored value.
            val changed = bounded.dslRule != node.dslRule ||
                bounded.startDate != node.startDate ||
                bounded.endDate != node.endDate ||
                bounded.occurrenceLimit != node.occurrenceLimit
            if (changed) {
                Logger.debug(
                    LogTags.EVENT_REPOSITORY,
                    "Bounds backfill: '${node.title}' (${node.id.take(8)}) start ${node.startDate} -> ${bounded.startDate}, end ${node.endDate} -> ${bounded.endDate}, rule '${node.dslRule}' -> '${bounded.dslRule}'"
                )
                repository.updateBounds(node, bounded)
                written++
            }
        }
        return written
    }

    /**
     * Every non-draft event, recursing through variant/inner events; each event
     * is listed once, by id.
     */
    internal fun everyNode(repository: EventRepository): List<EventSeries> {
        // A LinkedHashMap keeps discovery order, so each event comes before its variants and inner
        // events.
        val byId = LinkedHashMap<String, EventSeries>()
        fun visit(e: EventSeries) {
            // `put` returns the previous entry, so an id that has already been seen stops here.
            // This also ends recursion on shared or cyclic references.
            if (byId.put(e.id, e) != null) return
            e.variantEvents.forEach(::visit)
            e.innerEvents.forEach(::visit)
        }
        // Drafts are filtered only at the top level. A draft reached through a non-draft parent is
        // still listed.
        repository.getAllRawEvents().filterNot { it.draft }.forEach(::visit)
        return byId.values.toList()
    }
}
