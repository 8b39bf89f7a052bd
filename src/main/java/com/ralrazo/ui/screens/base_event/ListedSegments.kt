package com.ralrazo.ui.screens.base_event

/**
 * Segments grouped into [current], [later] and [ended].
 */
internal data class ListedSegments(
    val current: List<ListedSegment>,
    val later: List<ListedSegment>,
    val ended: List<ListedSegment>,
)
