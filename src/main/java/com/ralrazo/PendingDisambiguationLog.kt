package com.ralrazo

import androidx.compose.runtime.State

import com.ralrazo.categories.SelectorDisambiguationHost
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger

/**
 * Debug breadcrumb: logs the pending selector disambiguation (its
 * phrase and candidate count) under the NL pipeline tag.
 */
fun logPendingDisambiguation(
  pendingDisambiguation: State<SelectorDisambiguationHost.Pending?>,
) {
  // The State is read once, so phrase and count describe the same Pending value.
  val p = pendingDisambiguation.value
  // Logs "null" when nothing is pending.
  Logger.debug(
    LogTags.NL_PIPELINE,
    "4f-UI. overlay observed pending=" +
      if (p != null) "\"${p.phrase}\" candidates=${p.candidates.size}" else "null",
  )
}
