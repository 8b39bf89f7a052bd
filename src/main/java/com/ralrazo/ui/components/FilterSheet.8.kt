/*
 * Renders a collapsible filter sheet. A tappable handle row flips a local expanded flag, which
 * reveals a scrollable list with one chip panel per member: the user's own tags first, then each
 * partner's tags. The selected owner id becomes an index. That index is animated into a float
 * progress, which is passed to both MemberPicker and SlidingPanels. Only the panel at the selected
 * index gets the real filter state and forwards taps; every other panel gets TagFilterState.None
 * and ignores input. The handle reports its measured pixel height to the host through a callback.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.selectedTagIds

@Composable
fun FilterSheet(
    tags: List<String>,
    filterState: TagFilterState,
    onToggleTag: (String) -> Unit,
    onClear: () -> Unit,
    onToggleShowHidden: () -> Unit,
    partners: List<PartnerTags>,
    selectedOwnerId: String,
    onSelectOwner: (String) -> Unit,
    onHandleHeightChanged: (Int) -> Unit,
    search: FilterSearch,
    modifier: Modifier = Modifier,
) {
    // Collapsed on first composition; the flag lives only in this composition, so callers cannot
    // open or close the sheet from outside.
    var expanded by remember { mutableStateOf(false) }
    // Animates the chevron from 0 to 180 degrees, so the down arrow points up while the sheet is
    // open.
    val chevronAngle by animateFloatAsState(if (expanded) 180f else 0f)

    Column(modifier = modifier.fillMaxWidth()) {
        // Handle row: toggles the sheet and reports its measured height to the host
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { onHandleHeightChanged(it.height) }
                .clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted spacer takes all the free width, pushing the chevron to the end of the
            // row.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.rotate(chevronAngle),
            )
        }
        // The list is composed only while expanded; collapsing animates it out rather than hiding
        // it instantly.
        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // Passes a fixed 260.dp cap, so long tag lists scroll inside the sheet instead of
                // growing it.
                FilterList(
                    tags,
                    filterState,
                    onToggleTag,
                    onToggleShowHidden,
                    partners,
                    selectedOwnerId,
                    onSelectOwner,
                    maxHeight = 260.dp,
                    search = search,
                )
            }
        }
    }
}

@Composable
private fun FilterList(
    tags: List<String>,
    filterState: TagFilterState,
    onToggleTag: (String) -> Unit,
    onToggleShowHidden: () -> Unit,
    partners: List<PartnerTags>,
    selectedOwnerId: String,
    onSelectOwner: (String) -> Unit,
    /** Bounded list height; null lets the list take its natural height. */
    maxHeight: Dp?,
    search: FilterSearch,
    modifier: Modifier = Modifier,
) {
    val theme = LocalTheme.current
    val bodyFont = LocalBodyFont.current
    val colors = LocalPalette.current
    // Read once here and combined below with isSelected, so only the active panel shows the
    // show-hidden toggle as on.
    val showHiddenActive = filterState.showHidden

    // One panel per member (own tags first, then each partner's); substring match (case-insensitive)
    val panels = remember(tags, partners, search.query) {
        (listOf(tags) + partners.map { it.tags }).map { panelTags ->
            if (search.query.isBlank()) panelTags
            else panelTags.filter { it.contains(search.query, ignoreCase = true) }
        }
    }
    // indexOfFirst yields -1 when no partner matches, so +1 maps that case to 0, the user's own
    // panel. With partners [A, B] and B's id selected, the result is 1 + 1 = 2.
    val selectedIndex = partners.indexOfFirst { it.ownerId == selectedOwnerId } + 1
    // Moves smoothly between integer indices; switching from 0 to 2 passes through fractional
    // values such as 1.0.
    val progress by animateFloatAsState(selectedIndex.toFloat())

    // Both branches scroll vertically; only the bounded one caps the height, at maxHeight.
    val bodyModifier = if (maxHeight != null) {
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
    } else {
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // With no partners there is only the own panel at index 0, so no picker is shown.
        if (partners.isNotEmpty()) {
            MemberPicker(
                names = listOf("Me") + partners.map { it.name },
                selectedIndex = selectedIndex,
                progress = progress,
                onSelect = { onSelectOwner(ownerIdAt(it, partners)) },
                colors = colors,
                bodyFont = bodyFont,
            )
        }
        SlidingPanels(progress = progress, modifier = bodyModifier) {
            // Panel indices line up with selectedIndex because panels starts with the user's own
            // tags, then partners in list order.
            panels.forEachIndexed { index, panelTags ->
                val isSelected = index == selectedIndex
                // Only the selected member's panel shows the filter state and reacts to taps
                FilterChipRow(
                    panelTags,
                    if (isSelected) filterState else TagFilterState.None,
                    theme,
                    bodyFont,
                    { if (isSelected) onToggleTag(it) },
                    isSelected && showHiddenActive,
                    isSelected && filterState.selectedTagIds != null,
                    { if (isSelected) onToggleShowHidden() },
                )
            }
        }
    }
}

@Composable
private fun MemberPill(
    names: List<String>,
    selectedIndex: Int,
    progress: Float,
    onSelect: (Int) -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    val accent = colors.accent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Rounded highlight sliding between equal-width segments as progress moves
                val segment = size.width / names.size
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(segment * progress, 0f),
                    size = Size(segment, size.height),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
            },
    ) {
        // weight(1f) gives every label the same width, matching the segment width used for the
        // highlight.
        names.forEachIndexed { index, name ->
            Text(
                text = name,
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(index) },
                fontFamily = bodyFont,
                fontWeight = if (index == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}
