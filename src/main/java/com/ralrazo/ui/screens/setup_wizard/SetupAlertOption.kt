package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.models.DefaultAlert

/**
 * A selectable [DefaultAlert] option of the setup wizard.
 *
 * @property default The alert of this option
 * @property title The title of this option
 * @property recommended Whether this option is recommended
 */
data class SetupAlertOption(
  val default: DefaultAlert,
  val title: String,
  val recommended: Boolean = false,
)
