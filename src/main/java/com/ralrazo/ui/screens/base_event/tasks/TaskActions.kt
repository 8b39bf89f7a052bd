package com.ralrazo.ui.screens.base_event.tasks

import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey

/**
 * ticksOn and setTicked suspend, so they must be called from a coroutine; replace does not.
 */
class TaskActions(
  val ticksOn: suspend (OccurrenceKey) -> Set<String>,
  val setTicked: suspend (EventSeries, OccurrenceKey, String, Boolean) -> Unit,
  /** Replaces the task list stored for the given occurrence key. */
  val replace: (occurrenceKey: String, value: EventTasks?) -> Unit,
)
