package com.ralrazo.dsl

import com.ralrazo.data.EventRepository
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.example.cal.rules.utils.RuleSpelling

/**
 * Rewrites every stored rule into the spelling [RuleSpelling.modernise]
 * gives it, writing back only the rules that change.
 */
object RuleSpellingBackfill {

    /** @return how many event nodes were rewritten */
    fun run(repository: EventRepository): Int {
        var written = 0
        for (node in EventBoundsBackfill.everyNode(repository)) {
            val respelled = RuleSpelling.modernise(node.dslRule)
            // Unchanged rules are skipped, so only respelled rules are written and counted.
            if (respelled == node.dslRule) continue
            Logger.debug(
                LogTags.EVENT_REPOSITORY,
                "Rule spelling backfill: '${node.dslRule}' -> '$respelled' (${node.id.take(8)})",
            )
            // Start, end date and occurrence limit are carried over unchanged; only the rule text
            // is replaced.
            repository.updateBounds(
                node,
                BoundedRule(respelled, node.startDate, node.endDate, node.occurrenceLimit),
            )
            written++
        }
        return written
    }
}
