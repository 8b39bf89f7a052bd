package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.eventlink.HostedPlace
import com.ralrazo.sharing.eventlink.PublishedEvent
import com.ralrazo.sharing.eventlink.ReceivedChange
import kotlinx.datetime.LocalDate

/**
 * State shown by the invite screen: the published event and the guest's
 * answer to it. Pure data only.
 */
data class InviteView(
    val event: PublishedEvent,
    val today: LocalDate,
    val answer: String? = null,
    val answeredOn: LocalDate? = null,
    val answerDates: List<String> = emptyList(),
    val change: ReceivedChange? = null,
    val takenDown: Boolean = false,
    val onCalendar: InviteOnCalendar = InviteOnCalendar.NotOn,
    val sending: Boolean = false,
    val error: String? = null,
    val places: Map<Int, HostedPlace> = emptyMap(),
    val tellOrganiser: Boolean = true,
    val plusOneName: String? = null,
    val onComputer: Boolean = false,
    val phoneInTouch: String? = null,
    val struckDates: List<String> = emptyList(),
)
