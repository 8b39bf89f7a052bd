/*
 * A day-agenda row holding one event instance or a list of them; first gives the lead instance,
 * and Times needs a non-empty list.
 */
package com.ralrazo.ui.screens

import com.ralrazo.models.EventInstance

sealed interface DayAgendaItem {
    val first: EventInstance

    data class One(val instance: EventInstance) : DayAgendaItem {
        override val first: EventInstance get() = instance
    }

    data class Times(val instances: List<EventInstance>) : DayAgendaItem {
        override val first: EventInstance get() = instances.first()
    }
}
