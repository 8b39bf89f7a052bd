package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTask
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.TaskGroup
import com.example.cal.RuleOutput

@Composable
fun rememberTasksUi(
    event: EventSeries,
    occurrence: OccurrenceKey,
    repeats: Boolean,
): TasksUi {
    val actions = LocalTaskActions.current
    val scope = rememberCoroutineScope()
    // Keyed by event.id rather than event, so edits to the same series keep this state; the effect
    // below copies in the newer event and tasks.
    val ui = remember(event.id, occurrence, repeats) {
        TasksUi(event, occurrence, repeats, actions, scope)
    }
    LaunchedEffect(event) {
        ui.event = event
        ui.tasks = event.tasks
    }
    // Runs again only when ui is rebuilt, that is, for a new series, occurrence or repeats.
    LaunchedEffect(ui) {
        if (actions != null) ui.ticked = actions.ticksOn(occurrence)
    }
    return ui
}

internal fun tasksWithSaved(
    tasks: EventTasks,
    form: TaskForm,
    at: RuleOutput,
    newGroup: TaskGroup?,
    newId: String,
): EventTasks {
    val edited = tasks.tasks.find { it.id == form.id }
    // Editing a series-wide task for just this day adds a separate day-specific task
    val addsADaysOwn = !form.isNew && form.justThisDay && edited != null && edited.occurrence == null
    val saved = EventTask(
        id = if (addsADaysOwn) newId else form.id,
        name = form.name.trim(),
        groupId = newGroup?.id ?: form.groupId,
        occurrence = if (form.justThisDay) at else null,
        alert = form.alert,
    )
    // A day's own copy is appended and leaves the series-wide task untouched.
    val mapped = if (form.isNew || addsADaysOwn) {
        tasks.tasks + saved
    } else {
        tasks.tasks.map { if (it.id == saved.id) saved else it }
    }
    // A null newGroup adds no group.
    return tasks.copy(tasks = mapped, groups = tasks.groups + listOfNotNull(newGroup))
}
