package com.ralrazo.ui.new_event

import com.ralrazo.models.CombinedTagDefaults
import com.ralrazo.models.EventTag
import com.ralrazo.models.TagDefaults
import com.ralrazo.models.combineTagDefaults
import com.ralrazo.models.normalisedTags

/**
 * A tag palette plus the defaults an event picks up from it.
 */
data class NewEventTags(
    val tags: List<EventTag> = emptyList(),
    val defaults: TagDefaults = TagDefaults(),
) {
    companion object {
        /** No tags and plain defaults. */
        val None = NewEventTags()

        /**
         * Tags are normalised, but the defaults combine from the list as passed in.
         */
        fun of(tags: List<EventTag>) = NewEventTags(
            tags = tags.normalisedTags(),
            defaults = combineTagDefaults(tags).resolve(),
        )
    }
}
