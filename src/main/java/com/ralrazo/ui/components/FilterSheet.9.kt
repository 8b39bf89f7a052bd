package com.ralrazo.ui.components

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.getSelectedTagIds

/**
 * FlowRow needs this opt-in. It wraps chips onto further lines when the width runs out.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FilterChipRow(
    tags: List<EventTag>,
    filterState: TagFilterState,
    theme: ThemeColourTransformer.Theme,
    bodyFont: FontFamily,
    onToggleTag: (String) -> Unit,
    showHiddenSelected: Boolean,
    showHiddenDimmed: Boolean,
    onToggleShowHidden: () -> Unit,
) {
    val colors = theme.colours

    FlowRow {
        // Hidden cloud sits to the left of the tag chips.
        ShowHiddenLead(
            showHiddenSelected = showHiddenSelected,
            showHiddenDimmed = showHiddenDimmed,
            colors = colors,
            bodyFont = bodyFont,
            onToggleShowHidden = onToggleShowHidden,
        )

        tags.forEach { tag ->
            val selected = getSelectedTagIds(filterState)
            // A null selection means no filter, so no chip is active or faded. A non-null but
            // empty set would fade every chip.
            val isActive = selected?.contains(tag.id) == true
            // While any tag is selected, the unselected ones fade back.
            val faded = selected != null && !isActive
            FilterTagChip(
                tag = tag,
                isActive = isActive,
                faded = faded,
                onToggle = { onToggleTag(tag.id) },
                theme = theme,
                bodyFont = bodyFont,
            )
        }
    }
}

@Preview(name = "Sharing pill (editorial)", widthDp = 420, heightDp = 90)
@Composable
private fun FilterSheet_Sharing_Pill_Preview() {
    // The preview keeps its own state so chip taps and calendar switches update it in interactive
    // mode.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    var owner by remember { mutableStateOf<String?>(null) }
    CalendarTheme {
        FilterSheet(
            tags = YourTags,
            filterState = filterState,
            onToggleTag = { id ->
                filterState = if ((filterState as? TagFilterState.SingleTag)?.tagId == id) {
                    TagFilterState.None
                } else {
                    TagFilterState.SingleTag(id)
                }
            },
            onClearAll = { filterState = TagFilterState.None },
            accessFolders = listOf(Wife),
            viewingCalendarId = owner,
            onSelectCalendar = { id ->
                owner = id
                filterState = TagFilterState.None
            },
        )
    }
}

@Preview(name = "Sharing dropdown (editorial)", widthDp = 420, heightDp = 90)
@Composable
private fun FilterSheet_Sharing_Dropdown_Preview() {
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    var owner by remember { mutableStateOf<String?>(null) }
    CalendarTheme {
        FilterSheet(
            tags = YourTags,
            filterState = filterState,
            onToggleTag = { id -> filterState = TagFilterState.SingleTag(id) },
            onClearAll = { filterState = TagFilterState.None },
            accessFolders = listOf(Wife, SmallChild, OlderChild),
            viewingCalendarId = owner,
            onSelectCalendar = { id ->
                owner = id
                filterState = TagFilterState.None
            },
        )
    }
}

// Sample data for the previews.
private val YourTags =
    listOf(EventTag("work", "Work"), EventTag("family", "Family"), EventTag("health", "Health"))

private val Wife = PartnerTags("robin", "Robin")

private val SmallChild = PartnerTags("casey", "Casey")

private val OlderChild = PartnerTags("jordan", "Jordan")
