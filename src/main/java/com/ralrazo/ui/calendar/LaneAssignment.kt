package com.ralrazo.ui.calendar

/**
 * Array fields compare by reference in the generated equals.
 */
data class LaneAssignment(
    val segments: List<EventSegment>,
    /** 週の各列(col)で、レーンに配置しきれなかったセグメント数 */
    val overflow: IntArray,
    /** 各レーンの高さ (dp): セグメント群で必要なスロット高さの最大値 */
    val laneHeights: IntArray,
    /** 各レーンの描画 Y 座標 (dp) */
    val laneYOffsets: IntArray,
)
