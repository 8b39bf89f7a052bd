/*
 * Draws the tasks card purely from a TasksUi holder: its counts fill the header, its showing list
 * gives the rows, its ticked id set drives each box, and every tap goes back to it through toggle,
 * openNew or openEdit. The card holds no state of its own. Ticking is offered whether or not
 * editable is set; only adding and editing depend on it.
 */
package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data_classes.Duration
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.screens.describeAlert
import kotlinx.datetime.LocalTime

/**
 * The event page's tasks card: "TASKS · 2/5" for the viewed occurrence, one row per task shown
 * with a box that ticks it on this occurrence, its alert under its name, and (when the tasks can
 * be edited) a tap on the name to edit it and "+ Add" for a new one. [startTime] and [duration]
 * are the event's, which the task alerts hang off.
 */
@Composable
fun TasksDetailCard(tasksUi: TasksUi, startTime: LocalTime, duration: Duration, modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // One shape serves clip and border so the fill and the outline share the 13dp corners.
    val shape = RoundedCornerShape(13.dp)
    // The 9dp bottom padding sits outside the clip as a gap below the card, clip precedes
    // background to keep the fill inside the corners, and the final 14dp is the inner margin.
    Column(
        modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.border, shape)
            .padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Counts are shown as TasksUi gives them, so 2 ticked of 5 reads "TASKS · 2/5";
            // weight(1f) takes the spare width and pushes "+ Add" to the right end.
            Text(
                "TASKS · ${tasksUi.tickedCount}/${tasksUi.totalCount}",
                modifier = Modifier.weight(1f),
                color = colors.muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
                fontFamily = font,
            )
            if (tasksUi.editable) {
                Text(
                    "+ Add",
                    modifier = Modifier.clickable(role = Role.Button) { tasksUi.openNew() },
                    color = colors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = font,
                )
            }
        }
        // An empty showing list leaves just the header row.
        tasksUi.showing.forEach { task ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The box reflects only whether task.id is in ticked; the Boolean from
                // onCheckedChange is dropped, so toggle decides the new state from the task alone.
                Checkbox(checked = task.id in tasksUi.ticked, onCheckedChange = { tasksUi.toggle(task) })
                // When not editable the Column gets a plain Modifier, so the name and alert are
                // not tappable.
                Column(
                    Modifier.weight(1f).then(
                        if (tasksUi.editable) Modifier.clickable(role = Role.Button) { tasksUi.openEdit(task) } else Modifier,
                    ),
                ) {
                    Text(task.name, color = colors.text, fontSize = 14.sp, fontFamily = font)
                    // The alert line appears only for tasks with a non-null alert.
                    task.alert?.let {
                        Text(describeAlert(it), color = colors.muted, fontSize = 12.sp, fontFamily = font)
                    }
                }
            }
        }
    }
}
