package com.ralrazo.data

import com.ralrazo.models.EventTag

/** A new install starts with no event tags. */
fun defaultEventTags(): List<EventTag> = emptyList()
