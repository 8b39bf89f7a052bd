/*
 * Shows the event search box by reusing AddressSearchField, bound to the query and change callback
 * of a FilterSearch.
 */
package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import com.ralrazo.LocalCalendarColors

/**
 * Compact event-search input. The clear action empties the query.
 */
@Composable
fun EventSearchField(search: FilterSearch, modifier: Modifier = Modifier) {
    // remember keeps the same FocusRequester across recompositions instead of creating a new one
    // each time.
    val requester = remember { FocusRequester() }
    // Focus changes are ignored, and clearing sends an empty query through the same onQueryChange
    // callback.
    AddressSearchField(
        value = search.query,
        onValueChange = search.onQueryChange,
        onFocusChanged = {},
        onClear = { search.onQueryChange("") },
        focusRequester = requester,
        placeholder = "Search your events",
        modifier = modifier,
        fill = LocalCalendarColors.current.bg,
    )
}
