package com.ralrazo.ui.screens.scan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.link.CalenditeLink
import com.ralrazo.link.ScannedPayload

/**
 * The found hold. The first recognised scan is kept until it's taken or
 * dismissed; further scans are ignored while one is held.
 */
class ScanAnythingState {
  var found: ScannedPayload? by mutableStateOf(null)
    private set
  var sawSomethingElse: Boolean by mutableStateOf(false)
    private set

  fun onScanned(payload: String) {
    // While one is held, later scans cannot replace it.
    if (found != null) return
    val scanned = CalenditeLink.parse(payload)
    if (scanned == null) {
      // An unrecognised code only raises the flag; scanning continues.
      sawSomethingElse = true
      return
    }
    sawSomethingElse = false
    found = scanned
  }

  fun dismiss() {
    found = null
    sawSomethingElse = false
  }

  /**
   * Clears the hold, so a second call returns null.
   */
  fun take(): ScannedPayload? = found.also { found = null }
}
