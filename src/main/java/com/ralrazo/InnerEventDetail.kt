package com.ralrazo

import com.ralrazo.models.EventInstance
import com.ralrazo.models.EventSeries

/** The structured payload for the inner-event detail panel: the [inner]
 *  event instance and the [outer] series it belongs to. */
data class InnerEventDetail(
    val inner: EventInstance,
    val outer: EventSeries,
)
