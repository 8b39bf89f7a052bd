package com.ralrazo.ui.screens.linkeddevices

import com.ralrazo.sharing.devicesCanBeLinked

// Zero-argument function reference to devicesCanBeLinked.
private object DevicesCanBeLinkedReference {
  /**
   * Lets the object be called like the function, with no arguments.
   */
  operator fun invoke(): Boolean = devicesCanBeLinked()
}
