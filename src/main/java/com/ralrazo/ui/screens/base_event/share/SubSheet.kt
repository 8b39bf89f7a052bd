/*
 * Lists which sub-sheet is open; only Person carries data.
 */
package com.ralrazo.ui.screens.base_event.share

import com.ralrazo.sharing.eventlink.InviteDraft

internal sealed interface SubSheet {
  data object Details : SubSheet
  data object Notes : SubSheet
  data object Anyone : SubSheet
  /**
   * Not a data class, so equality is by identity.
   */
  class Person(val draft: InviteDraft, val isNew: Boolean) : SubSheet
}
