package com.ralrazo.help

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The tour in progress: its parts, view, focus and open part. */
@Stable
class AnnotationState {
  val parts = AnnotationParts()

  /**
   * Taps open parts only while the view is OnScreen.
   */
  var view by mutableStateOf(AnnotationView.OnScreen)

  /** The item the tour is focused on, or null. */
  var focus by mutableStateOf<Any?>(null)

  /** The day the tour is focused on, or null. */
  var focusDay by mutableStateOf<Any?>(null)

  /** The part currently opened for explanation, or null. */
  var openPart by mutableStateOf<String?>(null)

  /** Returns to the on-screen view with no focus and no open part. */
  internal fun reset() {
    // Parts are left alone, so measured bounds and shows sets survive a reset.
    view = AnnotationView.OnScreen
    focus = null
    focusDay = null
    openPart = null
  }
}
