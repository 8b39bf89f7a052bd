package com.ralrazo.ui.screens.base_event.share

/** A sentence split into its lead and the rest. */
class TallySentence(val lead: String, val rest: String) {
  /**
   * Empty only if both parts are; whitespace counts as content.
   */
  val isEmpty: Boolean get() = lead.isEmpty() && rest.isEmpty()
}
