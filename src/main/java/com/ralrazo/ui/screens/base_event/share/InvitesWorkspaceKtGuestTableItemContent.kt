/*
 * Draws one guest card in a lazy list: the invite's GuestRow, then one PlaceRow for each plus-one
 * place in slot order, then a single CardDivider. Each item is cast to Invite, and the card's
 * colour comes from the invite's position in sharedEvent.invites.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.SharedEvent

class InvitesWorkspaceKtGuestTableItemContent(
  private val items: List<Any>,
  private val sharedEvent: SharedEvent,
  private val details: List<String>,
  private val forDate: String?,
  private val onOpenPerson: Function1<Invite, Unit>,
  private val onRemovePerson: Function1<Invite, Unit>,
  private val onShareInvite: Function1<Invite, Unit>,
  private val onCopyInvite: Function1<Invite, Unit>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // The cast throws ClassCastException if the list holds anything other than an Invite.
    val invite = items[index] as Invite
    GuestRow(
        invite = invite,
        details = details,
        colour = personColour(sharedEvent.invites.indexOf(invite)),
        forDate = forDate,
        onOpenPerson = onOpenPerson,
        onRemovePerson = onRemovePerson,
        onShareInvite = onShareInvite,
        onCopyInvite = onCopyInvite,
    )
    // When forDate is null the host is never marked away.
    val away = forDate != null && invite.answerOn(forDate) == "CANT_MAKE_IT"
    invite.places.sortedBy { it.slot }.forEach { place ->
      val guest = place.guest
      PlaceRow(
          host = invite,
          slot = place.slot,
          guest = if (guest != null && guest.answer == "GOING") guest.name else null,
          details = details,
          hostAway = away,
      )
    }
    // One divider closes the whole card, below the last of the guest's rows.
    CardDivider()
  }
}
