/*
 * Finds the key for a lazy list index by passing the item at that index to key.
 */
package com.ralrazo.ui.screens.base_event.share

class InvitesWorkspaceKtGuestTableKeyLookup(
  private val key: Function1<Any, Any>,
  private val items: List<Any>,
) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any = key(items.get(index))
}
