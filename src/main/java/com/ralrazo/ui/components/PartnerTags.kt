/*
 * Pairs an event owner with a list of event tags.
 */
package com.ralrazo.ui.components

import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventTag

data class PartnerTags(val owner: EventOwner, val tags: List<EventTag>)
