/*
 * Packs a week's event segments into stacked lanes of a month-grid row and derives the row's
 * vertical layout. assignLanes sorts segments widest first, puts each in the lowest lane that is
 * free across all its columns using a column-by-lane occupancy grid, and counts the rest as
 * per-column overflow. It raises each lane's height to its tallest chip, then stacks the lanes
 * with computeLaneYOffsets. requiredCellHeightDp then reads the resulting LaneAssignment to size
 * the row, and every dp constant passes through scaled for zoom.
 */
package com.ralrazo.ui.calendar

import kotlin.math.roundToInt

const val SingleLineHeightDp = 14
private const val MultiLineHeightDp = 24
const val LaneGapDp = 3
const val Lane0YDp = 28
const val Lane0YLargeDp = 36
const val BottomPaddingDp = 4
const val MinCellHeightDp = 72
const val MinCellHeightLargeDp = 88
private const val CountLineDp = 13

/** dp 値を [scale] 倍して Int に丸める (ズーム対応用) */
internal fun Int.scaled(scale: Float): Int = (this * scale).roundToInt()

/** [dp] scaled by [scale]; the same as `dp.scaled(scale)`. */
@JvmName("scaledDp")
internal fun scaled(dp: Int, scale: Float): Int = dp.scaled(scale)

/**
 * 件数行の高さ (dp) を返す。
 */
internal fun countLineHeightDp(scale: Float = 1f): Int = CountLineDp.scaled(scale)

/**
 * 指定行数のイベントチップ高さ (dp) を返す。
 * 1行は SingleLineHeightDp、2行以上は MultiLineHeightDp。
 */
internal fun lineCountToHeightDp(lineCount: Int, scale: Float = 1f): Int =
    if (lineCount > 1) MultiLineHeightDp.scaled(scale) else SingleLineHeightDp.scaled(scale)

/**
 * セグメント群を幅広順・日付順に並べ、貪欲法でレーンに割り当て、各レーンの高さを算出する。
 *
 * 各セグメントは空いている最初のレーンに置かれ、空きレーンがなければ
 * 該当列のオーバーフロー数に加算される。
 * 各レーンは「そのレーンに配置されたチップ群で必要な最大高さ」を持つ
 * (最低 SingleLineHeightDp)。
 *
 * @param maxLanes 表示可能な最大レーン数
 * @param columns  1週の列数
 */
internal fun assignLanes(
    segments: List<EventSegment>,
    maxLanes: Int,
    largeText: Boolean = false,
    scale: Float = 1f,
    columns: Int = 7,
): LaneAssignment {
    // 幅広順(同幅なら日付順)。
    val sorted = segments.sortedWith(
        compareByDescending<EventSegment> { it.endCol - it.startCol }
            .thenBy { it.instance.occurrenceDate },
    )
    // occupied[col][lane] becomes true once a placed segment covers that cell, so segment columns
    // must lie within 0 until columns or indexing throws.
    val occupied = Array(columns) { BooleanArray(maxLanes) }
    val assignedSegments = mutableListOf<EventSegment>()
    val overflow = IntArray(columns)
    // Every lane, even an unused one, starts at the scaled single-line height, so the Y offsets
    // still leave spacing for empty lanes.
    val laneHeights = IntArray(maxLanes) { SingleLineHeightDp.scaled(scale) }

    for (seg in sorted) {
        // 先頭のレーンから順にチェックし、空いている最初のレーンにレーンインデックス付きで配置する
        val freeLane = (0 until maxLanes).firstOrNull { isLaneFree(occupied, it, seg) }
        // null means maxLanes is 0 or every lane clashes with some column of the segment.
        if (freeLane != null) {
            markOccupied(occupied, freeLane, seg)
            // レーン高さはそのレーンに置かれたチップの最大高さ
            laneHeights[freeLane] = maxOf(
                laneHeights[freeLane],
                seg.slotHeightDp(scale),
            )
            // The stored lane index is what requiredCellHeightDp uses to find the lowest occupied
            // lane.
            assignedSegments += seg.copy(lane = freeLane)
        } else {
            // 空きレーンがないため、またがる各列のオーバーフロー数を加算する
            for (col in seg.startCol..seg.endCol) overflow[col]++
        }
    }

    // 各レーンのY 起点計算
    val laneYOffsets = computeLaneYOffsets(laneHeights, maxLanes, largeText, scale)

    return LaneAssignment(
        segments = assignedSegments,
        overflow = overflow,
        laneHeights = laneHeights,
        laneYOffsets = laneYOffsets,
    )
}

/**
 * LaneAssignment から必要な Row 高さ (dp) を返す。
 * ・使用レーンがない場合は Lane0YDp/Lane0YLargeDp 分のみとする。
 * ・使用レーンのすべてのバーを表示しきれる高さ + オーバーフロー件数行 + 下端余白 を返す
 *   (最低 MinCellHeightDp/MinCellHeightLargeDp)。
 */
internal fun LaneAssignment.requiredCellHeightDp(largeText: Boolean = false, scale: Float = 1f): Int {
    // One past the highest lane index, not a count of distinct lanes; 0 when nothing was placed.
    val lastLaneUsed = segments.maxOfOrNull { it.lane + 1 } ?: 0
    val hasOverflow = overflow.any { it > 0 }
    val lane0Y = (if (largeText) Lane0YLargeDp else Lane0YDp).scaled(scale)
    // With scale 1, heights [14, 24] and the normal offsets [28, 45], two used lanes give 45 + 24
    // = 69; with no overflow, 69 + 4 = 73 beats the minimum of 72.
    val lastLaneBottom = if (lastLaneUsed == 0) lane0Y
                         else laneYOffsets[lastLaneUsed - 1] + laneHeights[lastLaneUsed - 1]
    // オーバーフロー件数行の分
    val overflowTextH = if (hasOverflow) 17.scaled(scale) else 0
    val requiredHeight = lastLaneBottom + overflowTextH + BottomPaddingDp.scaled(scale)
    val minHeight = (
        if (largeText) MinCellHeightLargeDp else MinCellHeightDp
    ).scaled(scale)
    // Rows with few or short chips still get the fixed minimum height.
    return maxOf(minHeight, requiredHeight)
}

/**
 * 各レーンの描画 Y 座標 (dp) を算出。
 * レーン0 は Lane0YDp/Lane0YLargeDp から始まり、
 * 以降は前レーンの Y + laneHeights[k] + LaneGapDp で積み上げる。
 */
private fun computeLaneYOffsets(
    laneHeights: IntArray,
    maxLanes: Int,
    largeText: Boolean = false,
    scale: Float = 1f,
): IntArray {
    val offsets = IntArray(maxLanes)
    var y = (if (largeText) Lane0YLargeDp else Lane0YDp).scaled(scale) // レーン0 の Y
    for (lane in 0 until maxLanes) {
        offsets[lane] = y
        // Each lane's height plus the gap pushes the next lane down: with heights [14, 24] at
        // scale 1, offsets become 28 and then 28 + 14 + 3 = 45.
        y += laneHeights[lane] + LaneGapDp.scaled(scale)
    }
    return offsets
}

/**
 * A lane is free only if none of the segment's columns already hold that lane.
 */
private fun isLaneFree(occupied: Array<BooleanArray>, lane: Int, seg: EventSegment): Boolean =
    (seg.startCol..seg.endCol).none { occupied[it][lane] }

private fun markOccupied(occupied: Array<BooleanArray>, lane: Int, seg: EventSegment) {
    for (col in seg.startCol..seg.endCol) occupied[col][lane] = true
}
