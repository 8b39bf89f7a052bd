package com.ralrazo.ui.colours

/** The set of selected tag ids this state filters on, or null when it imposes no tag restriction. */
val TagFilterState.selectedTagIds: Set<String>?
    get() = when (this) {
        TagFilterState.None -> null
        TagFilterState.ShowHidden -> null   // no tag restriction
        is TagFilterState.SingleTag -> setOf(tagId)
        is TagFilterState.MultipleTags -> tagIds
    }

/** Whether [tagId] is selected (or nothing is, in which case every tag is). */
fun TagFilterState.shows(tagId: String): Boolean =
    selectedTagIds?.contains(tagId) ?: true

/**
 * Toggle one tag's visibility in the legend, keeping the rest selected - so hiding a
 * single tag leaves you with everything else. Unticking every tag or ticking every
 * tag is the same as no filter at all.
 *
 * [allTagIds] is every tag an event could carry.
 */
fun TagFilterState.withTagToggled(tagId: String, allTagIds: Collection<String>): TagFilterState {
    // No selection counts as every tag ticked; with tags {a, b, c}, toggling b from None gives {a,
    // c}.
    val ticked = selectedTagIds ?: allTagIds.toSet()
    val next = if (ticked.contains(tagId)) ticked - tagId else ticked + tagId
    // An empty or complete selection collapses to None; ticking b back into {a, c} returns None.
    return if (next.isNotEmpty() && !next.containsAll(allTagIds)) TagFilterState.MultipleTags(next)
    else TagFilterState.None
}

/**
 * Hide [tagId] by toggling it off when it is currently shown.
 *
 * A tag that is already hidden is a no-op.
 */
fun TagFilterState.withTagHidden(tagId: String, allTagIds: Collection<String>): TagFilterState {
    // Without this guard, toggling a tag that is already hidden would show it again.
    if (!shows(tagId)) return this
    return withTagToggled(tagId, allTagIds)
}

/**
 * Show only [tagId], or - if that is already the whole selection - go back to showing
 * every tag.
 */
fun TagFilterState.withOnlyTag(tagId: String): TagFilterState =
    if (selectedTagIds == setOf(tagId)) TagFilterState.None
    else TagFilterState.SingleTag(tagId)
