package com.example.cal.rules.utils

import com.example.cal.rules.DateTimeLiteralRule
import com.example.cal.rules.SingleDateRule

/**
 * Bounds written into rule text. A bounded pattern is a group holding its clauses and then its
 * bound clauses: `{Day, STARTS_ON(2026-03-01), ENDS_ON(2026-03-31)}`.
 */
object GroupBounds {

    /** Whether [clause] is a bound (`STARTS_ON`, `ENDS_ON`, `ENDS_AFTER`). */
    fun isBound(clause: String): Boolean {
        val c = clause.trim()
        return StartsOn.matches(c) || EndsOn.matches(c) || EndsAfter.matches(c)
    }

    /** The bounds carried by [clauses]' bound clauses. */
    fun read(clauses: List<String>): Bounds {
        var b = Bounds.NONE
        for (c in clauses) {
            StartsOn.parse(c)?.let { b = b.copy(start = it.date, startTime = it.time) }
            EndsOn.parse(c)?.let { b = b.copy(end = it.date, endTime = it.time) }
            EndsAfter.parse(c)?.let { b = b.copy(count = it) }
            EndsAfter.parseDuration(c)?.let { b = b.copy(duration = it) }
        }
        return b
    }

    /**
     * The bounds [pattern] carries: those of the group it is, or of its top-level bound clauses,
     * or else those of the first bounded group among its clauses; [Bounds.NONE] when unbounded.
     */
    fun of(pattern: String): Bounds {
        val clauses = splitTopLevel(pattern)
        val single = clauses.singleOrNull()
        if (single != null && isGroup(single)) return read(splitTopLevel(inner(single)))
        val top = read(clauses)
        if (!top.isEmpty) return top
        return clauses.filter { isGroup(it) }.map { read(splitTopLevel(inner(it))) }.firstOrNull { !it.isEmpty } ?: Bounds.NONE
    }

    /** [pattern] without its bound clauses (those of its groups too); a group left alone is unbraced. */
    fun unbounded(pattern: String): String {
        val clauses = splitTopLevel(pattern)
        val single = clauses.singleOrNull()
        if (single != null && isGroup(single)) {
            val inside = splitTopLevel(inner(single))
            if (inside.none { isBound(it) }) return pattern.trim()
            return inside.filterNot { isBound(it) }.joinToString(", ")
        }
        return clauses.filterNot { isBound(it) }.joinToString(", ") { clause ->
            if (!isGroup(clause)) return@joinToString clause
            val inside = splitTopLevel(inner(clause))
            if (inside.none { isBound(it) }) clause
            else {
                val body = inside.filterNot { isBound(it) }
                if (body.size == 1 && !body[0].startsWith("!")) body[0] else "{${body.joinToString(", ")}}"
            }
        }
    }

    /**
     * [pattern] with [bounds] written in. A pattern with nothing to bound (only dates and
     * exclusions) is returned as it is; with [Bounds.NONE] the pattern loses its bounds.
     */
    fun bounded(pattern: String, bounds: Bounds): String {
        val clauses = splitTopLevel(pattern)
        val boundable = clauses.any { c ->
            !isBound(c) && !c.startsWith("!") && !c.startsWith("LIMIT(") &&
                !SingleDateRule.matches(c) && !DateTimeLiteralRule.matches(c)
        }
        if (!boundable) return pattern
        if (bounds.isEmpty) return if (of(pattern).isEmpty) pattern else unbounded(pattern)
        val single = clauses.singleOrNull()?.takeIf { isGroup(it) }
        val body = if (single != null) splitTopLevel(inner(single)).filterNot { isBound(it) } else splitTopLevel(unbounded(pattern))
        return "{${(body + bounds.clauses()).joinToString(", ")}}"
    }

    internal fun isGroup(clause: String): Boolean {
        val c = clause.trim()
        if (!c.startsWith("{") || !c.endsWith("}")) return false
        var depth = 0
        c.forEachIndexed { i, ch ->
            if (ch == '{') depth++
            if (ch == '}') {
                depth--
                if (depth == 0 && i != c.lastIndex) return false
            }
        }
        return true
    }

    internal fun inner(group: String): String = group.trim().removePrefix("{").removeSuffix("}")
}
