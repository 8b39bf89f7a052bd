package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTask
import com.ralrazo.models.EventTasks
import com.ralrazo.models.OccurrenceKey
import com.ralrazo.models.TaskGroup
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.example.cal.RuleOutput

/**
 * Tasks state for one open event occurrence — the tasks list, seeded from the event and updated
 * locally as edits are saved. Writes go out through [TaskActions.replace]. A page where
 * [TaskActions] is `null` lists tasks read-only.
 */
@Stable
class TasksUi(
    event: EventSeries,
    val occurrence: OccurrenceKey,
    /** Whether the event repeats. */
    val repeats: Boolean,
    private val actions: TaskActions?,
    private val scope: CoroutineScope,
) {
    var event by mutableStateOf(event)
        internal set

    /** The live tasks list, seeded from the event. */
    var tasks by mutableStateOf(event.tasks)
        internal set

    /** Task ids checked on the viewed occurrence. */
    var ticked by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** The open create/edit form, or `null` when no task editor is on screen. */
    var form by mutableStateOf<TaskForm?>(null)

    val editable: Boolean get() = actions != null

    /** Tasks worth drawing: hidden ones, those without an occurrence, and those on [occurrence]. */
    val showing: List<EventTask>
        get() = tasks.tasks.filter {
            // Hidden tasks are kept whatever their occurrence.
            it.hidden || it.occurrence == null || it.occurrence == occurrence.at
        }

    /** Ticked tasks on [occurrence]. */
    val tickedCount: Int get() = tasks.on(occurrence.at).count { it.id in ticked }

    /**
     * Ids in `ticked` for tasks not on this occurrence are not counted.
     */
    val totalCount: Int get() = tasks.on(occurrence.at).size

    fun openNew(groupId: String? = null) {
        // A fresh random id keeps a new task from reusing an existing one.
        form = TaskForm(id = Uuid.random().toString(), groupId = groupId)
    }

    fun openEdit(task: EventTask) {
        form = TaskForm(
            task.id,
            task.name,
            task.groupId,
            null,
            task.occurrence != null,
            task.alert,
            false,
            task.inheritedFrom,
            task.hidden,
        )
    }

    /**
     * Toggle a task's checkbox on the viewed occurrence: updates the local ticks right away, then
     * reports the change for the event carrying the current tasks.
     */
    fun toggle(task: EventTask) {
        // A read-only page ignores toggles, so `ticked` stays unchanged.
        val source = actions ?: return
        val nowTicked = task.id !in ticked
        // The local tick changes before the report is launched, so the checkbox updates without
        // waiting for it.
        ticked = if (nowTicked) ticked + task.id else ticked - task.id
        // `event` and `tasks` are read when the coroutine runs, not when the toggle happens, so a
        // write made before it starts is included.
        scope.launch {
            source.setTicked(event.copy(tasks = tasks), occurrence, task.id, nowTicked)
        }
    }

    /** Save [form], creating its group first if needed. Closes the form. */
    fun save(form: TaskForm) {
        // A blank or whitespace-only group name creates no group.
        val newGroup = form.newGroupName?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { TaskGroup(id = Uuid.random().toString(), name = it) }
        write(tasksWithSaved(tasks, form, occurrence.at, newGroup, Uuid.random().toString()))
        this.form = null
    }

    /** Remove [taskId], then any group that no longer holds a task. Closes the form. */
    fun delete(taskId: String) {
        // A group emptied by this removal is dropped too, unless it is inherited.
        write(tasks.copy(tasks = tasks.tasks.filterNot { it.id == taskId }).withoutEmptyGroups())
        this.form = null
    }

    /** Mark [taskId] hidden or shown. Closes the form. */
    fun setHidden(taskId: String, hidden: Boolean) {
        // An unknown id leaves every task unchanged, but the list is still written.
        write(tasks.copy(tasks = tasks.tasks.map { if (it.id == taskId) it.copy(hidden = hidden) else it }))
        form = null
    }

    /** Set whether checking all tasks completes the event. */
    fun setCompletesItem(on: Boolean) {
        write(tasks.copy(completesItem = on))
    }

    /** Update local state and persist [changed]. */
    private fun write(changed: EventTasks) {
        tasks = changed
        // Local state changes first. With no [TaskActions], nothing is persisted.
        actions?.replace(event.id, changed)
    }

    /** Drop groups left empty by a removal. An inherited group is kept even when empty. */
    private fun EventTasks.withoutEmptyGroups(): EventTasks = copy(
        groups = groups.filter { group ->
            group.inheritedFrom != null || tasks.any { it.groupId == group.id }
        },
    )
}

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
    ).let {
        // An edited task keeps its hidden flag and inherited-from link.
        if (edited != null && !addsADaysOwn) it.copy(hidden = edited.hidden, inheritedFrom = edited.inheritedFrom) else it
    }
    // A day's own copy is appended and leaves the series-wide task untouched.
    val mapped = if (form.isNew || addsADaysOwn) {
        tasks.tasks + saved
    } else {
        tasks.tasks.map { if (it.id == saved.id) saved else it }
    }
    // A null newGroup adds no group.
    return tasks.copy(tasks = mapped, groups = tasks.groups + listOfNotNull(newGroup))
}
