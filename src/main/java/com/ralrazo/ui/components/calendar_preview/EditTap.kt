/*
 * Added holds a target ScheduleInfo, Removed a source one; None carries nothing.
 */
package com.ralrazo.ui.components.calendar_preview

sealed class EditTap {
    data object None: EditTap()
    data class Added(val to: ScheduleInfo): EditTap()
    data class Removed(val from: ScheduleInfo): EditTap()
}
