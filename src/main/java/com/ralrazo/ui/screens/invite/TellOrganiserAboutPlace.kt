/*
 * Forwards fragment and slot to tellOrganiserForPlace, returning its nullable ReceivedEvent as is.
 */
package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.tellOrganiserForPlace
import com.ralrazo.sharing.eventlink.ReceivedEvent

suspend fun tellOrganiserAboutPlace(fragment: String, slot: Int): ReceivedEvent? =
    tellOrganiserForPlace(fragment, slot)
