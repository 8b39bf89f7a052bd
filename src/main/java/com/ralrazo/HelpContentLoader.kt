package com.ralrazo

import com.ralrazo.help.HelpContent
import com.ralrazo.help.HelpModeState

/** Loads help-mode content into [help]. */
suspend fun loadHelpContent(help: HelpModeState) {
  // If load throws, content keeps its previous value and the exception propagates.
  help.content = HelpContent.load()
}
