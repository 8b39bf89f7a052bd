package com.ralrazo.ui.components.calendar_preview

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ralrazo.models.units.Month

import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * State holder for the [AddRemoveEventsModal]. Tapping a day moves it to the active target
 * schedule, marks it as removed, or drops the pending edit for it.
 *
 *  - [previewMonth] — month currently rendered in the modal's calendar.
 *  - [activeTargetId] — schedules[0] id at construction.
 *  - [pendingOverrides] — date → new owner id. A value of `null` marks a removal of the
 *    baseline occurrence.
 */
@Stable
class AddRemoveEventsModalState(
        private val schedules: List<ScheduleInfo>,
        private val anchorOccurrence: LocalDate,
        private val resolveRuleForMonth: (ruleJson: String, startDate: LocalDate, month: Month) -> Set<LocalDate>,
) {
    var previewMonth by mutableStateOf(Month(anchorOccurrence.month.number, anchorOccurrence.year))
        private set

    /** schedules[0] at the moment the modal opens. */
    var activeTargetId by mutableStateOf(schedules.first().id)

    /**
     * Baseline resolved windows keyed by `Month`. Stored as a regular (non-observed) Map;
     * [baselineWindowsFor] resolves and caches a month that isn't cached yet.
     */
    private val baselineCache = mutableMapOf<Month, Map<String, Set<LocalDate>>>()

    /** Observed so the grid's per-date ownership badges recompose on a tap. */
    private val pendingOverrides = mutableStateMapOf<LocalDate, String?>()

    /**
     * Must stay below the baselineCache declaration: initializers run in source order, so the map
     * has to exist before this block fills it. Pre-resolving the neighbouring months means the
     * first step forward or back is already cached.
     */
    init {
        // Resolve the three months surrounding the anchor up front.
        listOf(previewMonth.previous(), previewMonth, previewMonth.next()).forEach { month ->
            baselineCache[month] = resolveBaselineWindows(month)
        }
    }

    /** Resolve each schedule's baseline windows (ignoring any pending override) for [month]. */
    private fun resolveBaselineWindows(month: Month): Map<String, Set<LocalDate>> {
        return schedules.associate { s ->
            s.id to resolveRuleForMonth(s.event.dslRule, s.startDate, month)
        }
    }

    /** Cached baseline for [month]. Resolves and caches unseen months synchronously. */
    fun baselineWindowsFor(month: Month): Map<String, Set<LocalDate>> =
            baselineCache.getOrPut(month) { resolveBaselineWindows(month) }

    /** Baseline (pre-override) owner of [date], or null when no schedule owns it. */
    fun baselineOwnerOf(date: LocalDate): String? =
            buildOwnershipMap(schedules, baselineWindowsFor(Month(date.month.number, date.year)))[date]

    /**
     * Classification of [date]'s tap state — derived from the pending override and its
     * baseline owner. Dates without a pending override are [EditTap.None].
     */
    fun tapStateOf(date: LocalDate): EditTap {
        // A containment check is needed because a stored null means "removed", which a plain
        // lookup could not tell apart from "no pending edit".
        if (date in pendingOverrides) {
            val target = pendingOverrides[date]
            return if (target != null) {
                // first throws NoSuchElementException if the override id matches no schedule.
                EditTap.Added(schedules.first { it.id == target })
            } else {
                // Pending removal — classify by the baseline owner that was removed.
                val was = baselineOwnerOf(date) ?: return EditTap.None
                EditTap.Removed(schedules.first { it.id == was })
            }
        }
        return EditTap.None
    }

    /** Owner of [date] with any pending override applied. */
    fun currentOwnerOf(date: LocalDate): String? =
            if (date in pendingOverrides) pendingOverrides[date]
            else baselineOwnerOf(date)

    /** (added, removed) counts across all pending edits — used for the bottom summary line. */
    fun pendingChangeCounts(): Pair<Int, Int> {
        var added = 0
        var removed = 0
        for (date in pendingOverrides.keys) {
            when (tapStateOf(date)) {
                is EditTap.Added -> added++
                is EditTap.Removed -> removed++
                EditTap.None -> { /* counted neither */ }
            }
        }
        return added to removed
    }

    /** Drop every pending tap without writing anything. */
    fun undoAll() {
        pendingOverrides.clear()
    }

    /** Effective ownership map for [month], with overrides applied. */
    fun effectiveOwnershipForMonth(month: Month, schedules: List<ScheduleInfo>): Map<LocalDate, String> {
        // The parameter shadows the class's schedules, so ownership is built from the caller's
        // list while the windows come from the cache.
        val baseline: Map<LocalDate, String> = buildOwnershipMap(schedules, baselineWindowsFor(month))
        val diff: MutableMap<LocalDate, String> = baseline.toMutableMap()
        for ((date, targetId) in pendingOverrides) {
            // Only override dates that fall within [month].
            if (date.year != month.year || date.month.number != month.month) continue
            if (targetId == null) {
                // A null override deletes the date, leaving it without an owner in the result.
                diff.remove(date)
            } else {
                diff[date] = targetId
            }
        }
        return diff
    }

    fun showPreviousMonth() {
        previewMonth = previewMonth.previous()
    }

    fun showNextMonth() {
        previewMonth = previewMonth.next()
    }

    /**
     * Records a date tap. A date not currently owned by the active target is assigned to it,
     * unless the target owns it in the baseline, in which case its pending removal is dropped;
     * a date the target owns in the baseline is marked as removed; otherwise the pending
     * override for the date is dropped.
     */
    fun onDayTapped(date: LocalDate) {
        // Three-way toggle. A date the target does not currently own is assigned to it, or has its
        // pending removal dropped when the target owns it in the baseline. A date the
        // target owns in the baseline is marked removed with null. A date the target owns only
        // through a pending override has that override dropped, which restores its baseline owner.
        if (currentOwnerOf(date) != activeTargetId) {
            if (baselineOwnerOf(date) == activeTargetId) pendingOverrides.remove(date)
            else pendingOverrides[date] = activeTargetId
        } else if (baselineOwnerOf(date) == activeTargetId) {
            pendingOverrides[date] = null
        } else {
            pendingOverrides.remove(date)
        }
    }

    /**
     * For each schedule, fold the pending overrides into its `dslRule`. Schedules whose rule
     * would not change are filtered out.
     */
    fun computeUpdatedRules(): Map<String, String> {
        val updated: Map<String, String> = schedules.associate { s ->
            var rule = s.event.dslRule
            for ((date, targetId) in pendingOverrides) {
                // baselineOwnerOf is passed in so each fold can see the owner a date had before
                // any override.
                rule = foldOverrideIntoRule(rule, s, date, targetId, ::baselineOwnerOf)
            }
            s.id to rule
        }
        // Compared against the rule of the first schedule with this id.
        return updated.filter { (id, rule) ->
            rule !=
                schedules.first { it.id == id }
                        .event.dslRule
        }
    }
}
