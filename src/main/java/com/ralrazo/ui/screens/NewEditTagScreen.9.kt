package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralrazo.CalendarColors
import com.ralrazo.models.EventTag
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.new_event.EventFormHeader

// Title of the tag page with the cancel button, both aligned to the start.
@Composable
private fun TagPageHeaderContent(
    isNew: Boolean,
    onCancel: () -> Unit,
    colors: CalendarColors,
) {
    // Box stacks its children, so the cancel button overlaps the start of the title. It comes last
    // so it is drawn on top and receives the taps.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        EventFormHeader(if (isNew) "New Tag" else "Edit Tag")
        IconButton(onClick = onCancel) { TagPageHeaderCancelIcon(colors) }
    }
}

// ── Default Cards ──────────────────────────────────────────────────────────────

private fun defaultCardsFlagChange(
    onFormChange: (TagFormState) -> Unit,
    form: TagFormState,
    enabled: Boolean,
) {
    // Disabling stores null rather than false, so the field is cleared instead of holding an
    // explicit false; enabling always stores true.
    onFormChange(
        form.copy(
            newDefaultCardVisEnabled = if (enabled) true else null,
        ),
    )
}

private fun defaultCardsVisibilityChange(
    onFormChange: (TagFormState) -> Unit,
    form: TagFormState,
    visibility: ViewVisibility,
) {
    // Only the visibility changes; the enabled flag is left as it was.
    onFormChange(form.copy(newDefaultCardVisibility = visibility))
}

// ── Previews ──────────────────────────────────────────────────────────────────

@Composable
private fun NewTagPreview(
    existingTags: List<EventTag>,
) {
    NewEditTagScreen(
        existingTags = existingTags,
        onTagClick = {},
        onDismiss = {},
    )
}

@Composable
private fun EditTagPreview(
    tag: EventTag,
) {
    NewEditTagScreen(
        tag = tag,
        onTagClick = {},
        onChoice = {},
        onDismiss = {},
    )
}
