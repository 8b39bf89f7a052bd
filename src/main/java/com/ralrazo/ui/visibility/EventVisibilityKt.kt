package com.ralrazo.ui.visibility

import com.ralrazo.models.CalendarView
import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries
import com.ralrazo.models.hasTag
import com.ralrazo.models.resolveVisibility
import com.ralrazo.ui.colours.TagFilterState

/**
 * Whether this series appears in [view] with the tag filter currently applied.
 *
 * An event visible in [view] always appears. One that is not stays out, unless a
 * [TagFilterState.SingleTag] filter names a tag it carries, or the filter is
 * [TagFilterState.ShowHidden]. [TagFilterState.None] and [TagFilterState.MultipleTags]
 * bring nothing back.
 */
fun EventSeries.isVisibleIn(view: CalendarView, filter: TagFilterState): Boolean =
    resolveVisibility(view) || when (filter) {
        // Unlike matchesTagFilter, a MultipleTags filter brings no hidden series back here; only a
        // SingleTag naming one of its tags does.
        TagFilterState.None, is TagFilterState.MultipleTags -> false
        is TagFilterState.SingleTag -> hasTag(filter.tagId)
        // ShowHidden makes every hidden series visible, whatever tags it carries.
        TagFilterState.ShowHidden -> true
    }

/** Whether an expanded instance appears in [view] with the tag filter applied. */
fun EventInstance.isVisibleIn(view: CalendarView, filter: TagFilterState): Boolean =
    event.isVisibleIn(view, filter)

/**
 * Whether this series satisfies the tag filter on its own.
 *
 * [TagFilterState.SingleTag] matches an event carrying that tag, and
 * [TagFilterState.MultipleTags] one carrying any of its tags. [TagFilterState.None]
 * and [TagFilterState.ShowHidden] match everything.
 */
fun EventSeries.matchesTagFilter(filter: TagFilterState): Boolean = when (filter) {
    is TagFilterState.SingleTag -> hasTag(filter.tagId)
    is TagFilterState.MultipleTags -> filter.tagIds.any { hasTag(it) }
    // Neither places any condition on tags, so a series with no tags passes too.
    TagFilterState.None, TagFilterState.ShowHidden -> true
}

/** Whether an expanded instance satisfies the tag filter. */
fun EventInstance.matchesTagFilter(filter: TagFilterState): Boolean =
    event.matchesTagFilter(filter)
