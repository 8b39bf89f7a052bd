package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.pollEventLinkPlaces
import com.ralrazo.sharing.setEventLinkTellsOrganiser
import com.ralrazo.sharing.eventlink.ReceivedEvent

// Prefers the polled event, falling back to the one returned by the setter.
suspend fun setTellsOrganiserAndPollPlace(fragment: String, on: Boolean): ReceivedEvent? =
    setEventLinkTellsOrganiser(fragment, on)?.let { pollEventLinkPlaces(fragment) ?: it }
