/*
 * Forwards fragment and slot to sendPlaceToSomeoneElse and returns its nullable ReceivedEvent
 * unchanged.
 */
package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.sendPlaceToSomeoneElse
import com.ralrazo.sharing.eventlink.ReceivedEvent

suspend fun sendPlaceToSomeoneElseLink(fragment: String, slot: Int): ReceivedEvent? =
    sendPlaceToSomeoneElse(fragment, slot)
