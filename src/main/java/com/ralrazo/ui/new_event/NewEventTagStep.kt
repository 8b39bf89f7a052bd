package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.NO_TAG_ID
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.components.CategorySelector
import com.ralrazo.ui.components.NewCategoryForm
import com.ralrazo.ui.sheets.AppBottomSheet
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
    val theme = LocalCalendarThemeMode.current
    var newTag by remember { mutableStateOf<Pair<String, Colour>?>(null) }
    AppBottomSheet(onDismiss = { state.dismissTagPickerForNewEvent() }) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CalendarItemChoices.forEach { choice ->
                Text((if (choice.kind == kind) "● " else "○ ") + choice.title, color = colors.text,
                    modifier = Modifier.clickable { kind = choice.kind })
            }
            // One tag is picked here, a tapped one again picks none; the form adds more.
            CategorySelector(
                tags = state.tags.filter { it.id != NO_TAG_ID },
                selectedTagId = picked.singleOrNull().orEmpty(),
                onCategorySelected = { id -> picked = if (picked == setOf(id)) emptySet() else setOf(id) },
                onAddCategoryClick = { newTag = "" to Colour(colors.accent) },
            )
            newTag?.let { (name, colour) ->
                NewCategoryForm(
                    newCategoryName = name,
                    newCategoryColour = colour,
                    onNameChange = { newTag = it to colour },
                    onColorChange = { newTag = name to it },
                    onCancel = { newTag = null },
                    onAdd = {
                        // A blank name makes no tag.
                        if (name.isNotBlank()) picked = setOf(state.addTag(name.trim(), colour, theme).id)
                        newTag = null
                    },
                )
            }
            Text("Continue", color = colors.accent, modifier = Modifier.clickable { state.confirmNewEventChoices(kind, chosen()) })
            Text("Event group", color = colors.accent, modifier = Modifier.clickable { state.startCreatingEventGroup(chosen()) })
        }
    }
}
