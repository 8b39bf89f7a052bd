/*
 * Finds the content type for a lazy list index by passing the item at that index to contentType.
 */
package com.ralrazo.ui.screens.base_event.share

class InvitesWorkspaceKtGuestTableContentTypeLookup(
  private val contentType: Function1<Any, Any?>,
  private val items: List<Any>,
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
