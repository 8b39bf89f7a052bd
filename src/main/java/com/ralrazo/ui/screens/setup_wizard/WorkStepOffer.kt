/*
 * Decides whether the wizard should offer to create a Work event, which it does only when no
 * series already counts as the user's own Work event.
 */
package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries

const val WORK_EVENT_TITLE = "Work"

fun shouldOfferWorkEvent(events: List<EventSeries>): Boolean =
    events.none(::isOwnWorkEvent)

/**
 * Title matching trims and ignores case, so " work " counts as a match.
 */
private fun isOwnWorkEvent(eventSeries: EventSeries): Boolean =
    eventSeries.relation == EventRelation.Standalone &&
        !eventSeries.draft &&
        eventSeries.ownerId == null &&
        eventSeries.title.trim().equals(WORK_EVENT_TITLE, ignoreCase = true)
