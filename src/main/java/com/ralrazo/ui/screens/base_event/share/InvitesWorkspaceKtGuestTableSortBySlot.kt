/*
 * Compares plus-one places by slot in ascending order, using compareValues on the two slots.
 */
package com.ralrazo.ui.screens.base_event.share

import com.ralrazo.sharing.eventlink.PlusOnePlace

class InvitesWorkspaceKtGuestTableSortBySlot<T> : Comparator<PlusOnePlace> {
  public override fun compare(a: PlusOnePlace, b: PlusOnePlace): Int = compareValues(a.slot, b.slot)
}
