package com.ralrazo.data

import com.ralrazo.models.EventTag

/**
 * Applies the visibility default of [tag], if it has one, to this request.
 */
fun CreateEventRequest.withTagDefaultsForImport(tag: EventTag?): CreateEventRequest {
    val defaults = tag?.defaults ?: return this
    // Only the visibility default is applied. With no tag, no defaults or no visibility, the
    // request comes back unchanged.
    return defaults.visibility?.let { copy(visibility = it) } ?: this
}
