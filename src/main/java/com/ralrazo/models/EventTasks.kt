package com.ralrazo.models

import com.example.cal.RuleOutput

/**
 * One task of an item. A task with an [occurrence] belongs to that occurrence only; one without
 * belongs to every occurrence. An inherited task ([inheritedFrom] names the series it comes from)
 * can be [hidden] here but not changed.
 */
data class EventTask(
    val id: String,
    val name: String,
    val groupId: String? = null,
    val occurrence: RuleOutput? = null,
    val alert: EventAlert? = null,
    val inheritedFrom: String? = null,
    val hidden: Boolean = false,
) {
    val isInherited: Boolean get() = inheritedFrom != null
}

/** A named heading tasks are grouped under. */
data class TaskGroup(val id: String, val name: String, val inheritedFrom: String? = null)

/** A task ticked off on one occurrence. */
data class TaskTick(val taskId: String, val occurrence: OccurrenceKey)

/**
 * An item's task list, its groups, and whether ticking every task completes the occurrence.
 */
data class EventTasks(
    val tasks: List<EventTask> = emptyList(),
    val groups: List<TaskGroup> = emptyList(),
    val completesItem: Boolean = false,
) {
    /** The shown tasks that belong to the occurrence [at]. */
    fun on(at: RuleOutput): List<EventTask> = tasks.filter { !it.hidden && (it.occurrence == null || it.occurrence == at) }

    /** The shown tasks that have an alert of their own. */
    val withAlerts: List<EventTask> get() = tasks.filter { !it.hidden && it.alert != null }

    /** The list without its own groups that hold no task; inherited groups stay. */
    fun withoutEmptyGroups(): EventTasks =
        copy(groups = groups.filter { group -> group.inheritedFrom != null || tasks.any { it.groupId == group.id } })
}
