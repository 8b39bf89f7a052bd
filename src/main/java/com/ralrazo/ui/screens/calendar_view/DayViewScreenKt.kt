package com.ralrazo.ui.screens.calendar_view

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val DAY_GUTTER = 52.dp

// Event-block label density, by laid-out block height.
private val StackedLabelMinHeight = 40.dp
private val InlineLabelMinHeight = 20.dp

// Height of one hour row.
private val DAY_HOUR_HEIGHT = 64.dp
private const val DAY_GRID_START = 0
private const val DAY_GRID_END = 24
private val TAB_HEIGHT = 22.dp
private val DAY_HEAD_HEIGHT = 44.dp

// Depth of the day-number row's stick wrapper; 0dp where it isn't provided.
private val LocalDayStuckInset = compositionLocalOf { 0.dp }
private val MidnightRuleLabelHeight = 24.dp
private val DAY_REMINDER_MARKER_HEIGHT = 24.dp

private fun labelFor(heightDp: Dp): BlockLabel =
    when {
        heightDp >= StackedLabelMinHeight -> BlockLabel.Stacked
        heightDp >= InlineLabelMinHeight -> BlockLabel.Inline
        else -> BlockLabel.Compact
    }

// Assigns each span a column; spans that overlap, directly or through others, form a cluster
// that shares one column count.
private fun assignDaySlots(spans: List<Pair<Int, Int>>): List<DaySlot> {
    val order = spans.indices.sortedBy { spans[it].first }
    val result = arrayOfNulls<DaySlot>(spans.size)
    val cluster = mutableListOf<Pair<Int, Int>>()
    // (end, column) of the spans still running at the current start
    val active = mutableListOf<Pair<Int, Int>>()
    var clusterCols = 0

    fun closeCluster() {
        val total = clusterCols.coerceAtLeast(1)
        cluster.forEach { (idx, col) -> result[idx] = DaySlot(col, total) }
        cluster.clear()
        clusterCols = 0
    }

    for (i in order) {
        val (start, end) = spans[i]
        // Spans are half-open: one ending exactly at this start no longer overlaps, so its column
        // frees up.
        active.removeAll { it.first <= start }
        // A cluster ends only when nothing is still running.
        if (active.isEmpty() && cluster.isNotEmpty()) closeCluster()
        val used = active.map { it.second }.toSet()
        // Takes the lowest free column. E.g. (0,2),(1,3),(2,4) get columns 0, 1, 0 and share a
        // count of 2.
        val col = generateSequence(0) { it + 1 }.first { it !in used }
        active += end to col
        cluster += i to col
        clusterCols = maxOf(clusterCols, active.size)
    }
    closeCluster()
    // Every index is set, since the last cluster is closed after the loop.
    return result.map { requireNotNull(it) }
}
