/*
 * Defines each kind of item that syncs in the background and the label shown for it. Accounts
 * build their label from provider and direction; the other kinds use fixed text.
 */
package com.ralrazo.background

import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SyncDirection

sealed interface SyncedThing {
    val label: String

    data class Account(val provider: CalendarProvider, val direction: SyncDirection) : SyncedThing {
        /**
         * Any direction other than BothWays shows as "One Way", so a BothWays account reads
         * "<provider label> calendar, Both Ways".
         */
        override val label: String
            get() = "${provider.label} calendar, " +
                if (direction == SyncDirection.BothWays) "Both Ways" else "One Way"
    }

    data object PhoneCalendar : SyncedThing {
        override val label: String = "Your phone's calendar"
    }

    data object Notes : SyncedThing {
        override val label: String = "Your notes"
    }

    data object Invites : SyncedThing {
        override val label: String = "Invites you've accepted"
    }
}
