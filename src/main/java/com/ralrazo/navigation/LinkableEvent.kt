package com.ralrazo.navigation

import com.ralrazo.models.EventSeries

/**
 * Pairs an event series with the host series it is linked to. [host] is `null` when the event
 * is not linked to a host.
 */
data class LinkableEvent(val event: EventSeries, val host: EventSeries?)
