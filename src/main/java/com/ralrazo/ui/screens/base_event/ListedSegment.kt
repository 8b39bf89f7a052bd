package com.ralrazo.ui.screens.base_event

import com.ralrazo.dsl.RuleSegment
import com.ralrazo.dsl.SegmentStatus

/**
 * A segment with its status, plus an optional pre-formatted
 * date-range note.
 */
internal data class ListedSegment(
    val segment: RuleSegment,
    val status: SegmentStatus,
    val dateNote: String?,
)
