package com.ralrazo.ui.screens.event_group

/** The stages of the group wizard. */
enum class WizardStage {
  /**
   * Declaration order sets ordinal and entries order.
   */
  NameShifts, // naming the shifts
  Defaults, // the group's own properties
  Shifts, // shaping each shift
  Rota, // which days each shift works
}
