package com.ralrazo.data

import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.isCompletable
import com.example.cal.RuleOutput

/**
 * Ticks one of a dated event's subtasks for one date.
 *
 * For a completable event whose tasks complete the item, ticking the last open subtask marks that
 * day done, and un-ticking a subtask on a completed day re-opens it.
 */
suspend fun EventRepository.tickTask(
  event: EventSeries,
  occurrence: OccurrenceKey,
  taskId: String,
  ticked: Boolean,
) {
  // Saved first so ticksOn below already counts this tick when judging whether every subtask is
  // done.
  setTaskTicked(taskId, occurrence, ticked)
  if (!event.kind.isCompletable || !event.tasks.completesItem) return
  val alreadyCompleted = occurrence in completedOccurrences()
  if (ticked && !alreadyCompleted && event.tasks.allTickedOn(occurrence.at, ticksOn(occurrence))) {
    setOccurrenceCompleted(occurrence, true)
  }
  // Any un-tick reopens a completed day, whatever other subtasks stay ticked.
  if (!ticked && alreadyCompleted) {
    setOccurrenceCompleted(occurrence, false)
  }
}

/** Whether every task shown on [at] is among [ticked], and there is at least one. */
internal fun EventTasks.allTickedOn(at: RuleOutput, ticked: Set<String>): Boolean =
  on(at).let { shown -> shown.isNotEmpty() && shown.all { it.id in ticked } }
