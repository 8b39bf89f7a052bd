package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.NO_TAG_ID
import com.ralrazo.ui.adaptive.clickable

/**
 * The step before the new-item form: the kind of item and its tags, then on to the form, or to
 * the event-group wizard with the same tags.
 */
@Composable
internal fun NewEventTagStep(state: CalendarState) {
    val colors = LocalCalendarColors.current
    var kind by remember { mutableStateOf(state.tagStepKind ?: CalendarItemKind.Event) }
    var picked by remember { mutableStateOf(state.tagStepPicks.map { it.id }.toSet()) }
    val chosen = { NewEventTags.of(state.tags.filter { it.id in picked }) }
    ModalBottomSheet(onDismissRequest = { state.dismissTagPickerForNewEvent() }, containerColor = colors.surface) {
        Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CalendarItemChoices.forEach { choice ->
                Text((if (choice.kind == kind) "● " else "○ ") + choice.title, color = colors.text,
                    modifier = Modifier.clickable { kind = choice.kind })
            }
            state.tags.filter { it.id != NO_TAG_ID }.forEach { tag ->
                Text((if (tag.id in picked) "☑ " else "☐ ") + tag.name, color = colors.text,
                    modifier = Modifier.clickable { picked = if (tag.id in picked) picked - tag.id else picked + tag.id })
            }
            Text("Continue", color = colors.accent, modifier = Modifier.clickable { state.confirmNewEventChoices(kind, chosen()) })
            Text("Event group", color = colors.accent, modifier = Modifier.clickable { state.startCreatingEventGroup(chosen()) })
        }
    }
}
