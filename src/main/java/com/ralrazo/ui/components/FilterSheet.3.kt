package com.ralrazo.ui.components

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.TagFilterState

@Composable
fun FilterList(
    tags: List<EventTag>,
    filterState: TagFilterState,
    onToggleTag: (String) -> Unit,
    onToggleShowHidden: () -> Unit,
    partners: List<PartnerTags> = emptyList(),
    selectedOwnerId: String? = null,
    onSelectOwner: (String?) -> Unit = {},
    maxHeight: Dp? = 260.dp,
    // When supplied, a search field is rendered as the first filter control.
    search: FilterSearch? = null,
    modifier: Modifier = Modifier
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val sharing = partners.isNotEmpty()
    // Names and panels are built in the same order (own first, then partners), so index i in
    // either list means the same member; keep them aligned.
    val names = listOf("You") + partners.map { it.owner.displayName }
    val panels = listOf(tags) + partners.map { it.tags }
    // Index into names and panels, where 0 is the user's own tags.
    val selected = memberIndexOf(selectedOwnerId, partners)

    // Animates the selected index as a float, so switching from member 0 to 2 moves progress 0→2
    // over 190 ms and drives SlidingPanels.
    val progress by animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = MemberSlideSpec,
        label = "member"
    )
    // Every panel shares this one flag, so show-hidden applies across all members.
    val hiddenActive = filterState is TagFilterState.ShowHidden

    Column(modifier = modifier.fillMaxWidth()) {
        // Search sits at the head of the filter surface, above the tag lists.
        if (search != null) {
            EventSearchField(
                search = search,
                modifier = Modifier.helpTopic("events.search")
            )
            Spacer(Modifier.height(12.dp))
        }
        if (sharing) {
            Box(modifier = Modifier.helpTopic("filters.whose")) {
                MemberPicker(
                    names,
                    selected,
                    progress,
                    { i ->
                        // Index 0 is the user's own tags; the rest map to partners in order.
                        onSelectOwner(if (i == 0) null else partners[i - 1].owner.id)
                    },
                    colors,
                    bodyFont
                )
            }
            Spacer(Modifier.height(11.dp))
        }
        // Members with many tags would otherwise push the grid off screen:
        // cap the grid block and let it scroll.
        val gridMod = if (maxHeight != null) {
            // heightIn comes before verticalScroll so the cap bounds the visible viewport while
            // the grid inside keeps its full height. A null maxHeight leaves the grid uncapped and
            // unscrolled.
            Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState())
        } else Modifier
        Box(modifier = gridMod) {
            SlidingPanels(progress) {
                // Panels are emitted in names order; their position must match the picker index.
                panels.forEach { fixed ->
                    FilterTagGrid(
                        tags = fixed,
                        filterState = filterState,
                        theme = theme,
                        bodyFont = bodyFont,
                        onToggleTag = onToggleTag,
                        showHiddenActive = hiddenActive,
                        onToggleShowHidden = onToggleShowHidden
                    )
                }
            }
        }
    }
}

/** Animation used when sliding between members' tag panels. */
private val MemberSlideSpec: TweenSpec<Float> = tween(durationMillis = 190)
