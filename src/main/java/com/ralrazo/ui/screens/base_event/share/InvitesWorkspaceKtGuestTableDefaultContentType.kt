/*
 * Gives every guest table item a null content type, so all items share one type.
 */
package com.ralrazo.ui.screens.base_event.share

object InvitesWorkspaceKtGuestTableDefaultContentType : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? =
      null
}
