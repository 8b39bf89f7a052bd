package com.ralrazo.ui.colours

/**
 * Tag-based filtering state.
 *
 * Tag filtering allows viewing only events with specific tags.
 */
sealed class TagFilterState {
    /**
     * No filtering - show all events.
     */
    object None : TagFilterState()

    /**
     * Show only events with a specific tag.
     */
    data class SingleTag(val tagId: String) : TagFilterState()

    /**
     * Show events that contain any of the selected tags.
     */
    data class MultipleTags(val tagIds: Set<String>) : TagFilterState()

    /**
     * Show hidden events; imposes no tag restriction.
     */
    object ShowHidden : TagFilterState()
}

/** [selectedTagIds] of [state]: the tag ids it filters on, or null when it imposes no tag restriction. */
fun getSelectedTagIds(state: TagFilterState): Set<String>? = state.selectedTagIds
