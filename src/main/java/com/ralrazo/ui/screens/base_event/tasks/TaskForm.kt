/*
 * Holds the editable state of one task, including an optional alert sheet state.
 */
package com.ralrazo.ui.screens.base_event.tasks

import com.ralrazo.models.EventAlert
import com.ralrazo.ui.screens.AddAlertUiState

/**
 * Defaults describe a new, visible, unnamed task with no group, alert or inheritance.
 */
data class TaskForm(
  val id: String,
  val name: String = "",
  val groupId: String? = null,
  val newGroupName: String? = null,
  val justThisDay: Boolean = false,
  val alert: EventAlert? = null,
  val isNew: Boolean = true,
  val inheritedFrom: String? = null,
  val hidden: Boolean = false,
  val alertSheet: AddAlertUiState? = null,
)
