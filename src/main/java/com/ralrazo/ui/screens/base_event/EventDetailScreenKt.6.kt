package com.ralrazo.ui.screens.base_event

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.components.tags.EventTagsField

/*
 * Renders the tags field of an event: adding a tag opens the tag picker,
 * choosing a tag goes through the edit callback.
 */
@Composable
private fun eventDetailViewLambda196(
    event: EventSeries,
    onEdit: (EventTag) -> Unit,
    showTagPicker: MutableState<Boolean>
) {
    val tags = event.tags
    val modifier = Modifier
        .fillMaxWidth()
        .helpTopic("page.tags")
    // Remembered with no keys, so it keeps the showTagPicker passed on first composition even if a
    // different state object arrives later.
    val function = remember {
        { eventDetailViewLambda127(showTagPicker, true) }
    }
    // Keyed on onEdit and event so a tag click never reaches a stale event or callback; otherwise
    // the same lambda is reused across recompositions.
    val function2 = androidx.compose.runtime.remember(
        onEdit,
        event,
        {
            { tag: EventTag -> eventDetailViewLambda196_1_0(onEdit, event, tag) }
        })
    EventTagsField(
        tags = tags,
        onAddClick = function,
        modifier = modifier,
        onTagClick = function2
    )
}
