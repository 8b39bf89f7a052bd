package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.ui.colours.TagFilterState

/**
 * Fixed 411x891dp screen; the group keeps this apart from the compact previews.
 */
@Preview(showSystemUi = true, device = "spec:width=411dp,height=891dp", group = "Sharing Filter")
@Composable
private fun FilterSheet_Sharing_Dropdown_Preview() {
    val sampleTags = listOf("work", "personal", "health", "fitness", "travel")

    // Held in remember so taps in interactive preview re-render the sheet; it starts with no
    // filter.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }

    // Tapping the selected tag clears the filter and any other tag replaces it, so at most one tag
    // is ever selected. MultipleTags collapses to the tapped tag here.
    FilterSheet(
        tags = sampleTags,
        currentFilter = filterState,
        onTagClick = { tagId ->
            filterState = when (val state = filterState) {
                is TagFilterState.None -> TagFilterState.SingleTag(tagId)
                is TagFilterState.SingleTag -> if (state.tagId == tagId) TagFilterState.None else TagFilterState.SingleTag(tagId)
                is TagFilterState.MultipleTags -> TagFilterState.SingleTag(tagId)
                is TagFilterState.ShowHidden -> TagFilterState.SingleTag(tagId)
            }
        },
        onClear = { filterState = TagFilterState.None }
    )
}

@Preview(showSystemUi = true, device = "spec:width=411dp,height=891dp", group = "Compact Filter")
@Composable
private fun FilterSheet_Preview() {
    // Test scenario: 5 tags with single selection and an active filter
    val sampleTags = listOf("work", "personal", "health", "fitness", "travel")

    // Starts with "work" selected so the active-filter look shows at once; tapping "work" returns
    // to None.
    var filterState by remember {
        mutableStateOf<TagFilterState>(TagFilterState.SingleTag("work"))
    }

    // Unlike the sharing preview, a tap while MultipleTags is active clears the filter instead of
    // selecting the tapped tag.
    FilterSheet(
        tags = sampleTags,
        currentFilter = filterState,
        onTagClick = { tagId ->
            filterState = when (val state = filterState) {
                is TagFilterState.None -> TagFilterState.SingleTag(tagId)
                is TagFilterState.SingleTag -> if (state.tagId == tagId) TagFilterState.None else TagFilterState.SingleTag(tagId)
                is TagFilterState.MultipleTags -> TagFilterState.None
                is TagFilterState.ShowHidden -> TagFilterState.SingleTag(tagId)
            }
        },
        onClear = { filterState = TagFilterState.None }
    )
}

/**
 * With no device spec, this renders on the default preview device.
 */
@Preview(showSystemUi = true, group = "Compact Filter")
@Composable
private fun FilterSheet_2Tags_Preview() {
    // Test scenario: Few tags
    val sampleTags = listOf("work", "personal")

    var filterState by remember {
        mutableStateOf<TagFilterState>(TagFilterState.SingleTag("work"))
    }

    FilterSheet(
        tags = sampleTags,
        currentFilter = filterState,
        onTagClick = { tagId ->
            filterState = when (val state = filterState) {
                is TagFilterState.None -> TagFilterState.SingleTag(tagId)
                is TagFilterState.SingleTag -> if (state.tagId == tagId) TagFilterState.None else TagFilterState.SingleTag(tagId)
                is TagFilterState.MultipleTags -> TagFilterState.None
                is TagFilterState.ShowHidden -> TagFilterState.SingleTag(tagId)
            }
        },
        onClear = { filterState = TagFilterState.None }
    )
}
