package com.ralrazo.ui.screens.setup_wizard

/** States of a location lookup */
internal enum class Locating {
  /**
   * FAILED differs from IDLE: a lookup that failed, not one never begun.
   */
  IDLE, FINDING, FAILED
}
