/*
 * Connects the wide layout's tag filter panel to CalendarState. The panel reads the state's tags,
 * filter, partners and selected owner, and every action the panel offers calls straight back into
 * the state, so the panel keeps no filter state of its own.
 */
package com.ralrazo.ui.shell

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.ui.components.PointerTagFilters

/** The wide layout's tag filters beside the calendar views and the Events list, on the state's filter. */
@Composable
internal fun ShellTagFilters(state: CalendarState) {
    // The ids of the listed tags, worked out once per composition and handed to the check and hide
    // callbacks together with the clicked tag.
    val tagIds = state.filterTags.map { it.id }
    PointerTagFilters(
        tags = state.filterTags,
        filterState = state.tagFilter,
        onToggleChecked = { state.toggleTagChecked(it, tagIds) },
        onToggleOnly = state::toggleOnlyTag,
        onShowOnly = state::showOnlyTag,
        onHide = { state.hideTag(it, tagIds) },
        onShowAll = state::clearTagFilter,
        onEditTags = { state.navigateTo(Tab.Tags) },
        onToggleShowHidden = state::toggleShowHidden,
        partners = state.partners,
        selectedOwnerId = state.selectedOwnerId,
        onSelectOwner = state::selectOwner,
        modifier = Modifier.width(200.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(top = 16.dp),
    )
}
