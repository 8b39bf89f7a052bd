/*
 * Lays out filter panels side by side and slides between them, lists which help conditions the
 * filter tray can explain, and draws the tray title's help marker. SlidingPanels measures every
 * child at the full width and hands them with the current progress to heightAt, which blends the
 * heights of the two panels nearest that progress. The previews hold a local TagFilterState that
 * their toggle and clear callbacks rewrite.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.ralrazo.help.HelpButton
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.ralrazo.ui.colours.TagFilterState

/**
 * Every panel measured at full width and placed side by side, shown through a clip and
 * shifted by [progress] panel widths.
 */
@Composable
fun SlidingPanels(
    progress: Float,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The policy is rebuilt each time progress changes, so the progress it captures for the
    // offsets and the height is always current.
    val policy = remember(progress) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.maxWidth
            val placeables = measurables.map {
                // Width is fixed at exactly the parent's max width, while height may range from
                // zero up to the parent's max height.
                it.measure(Constraints(width, width, 0, constraints.maxHeight))
            }
            // With no children the height is zero, because heightAt would call coerceIn(0, -1) on
            // an empty list, and that throws.
            if (placeables.isEmpty()) {
                layout(width, 0) {}
            } else {
                // With width 400 and progress 0.5, panel 0 sits at x = -200 and panel 1 at x =
                // 200. placeRelative mirrors these offsets in right-to-left layouts.
                layout(width, heightAt(placeables, progress)) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(
                            x = ((index - progress) * width).roundToInt(),
                            y = 0,
                        )
                    }
                }
            }
        }
    }
    // clipToBounds hides whatever part of a neighbouring panel has slid outside the visible width.
    Layout(
        content = content,
        modifier = modifier.fillMaxWidth().clipToBounds(),
        measurePolicy = policy,
    )
}

/** Each condition the tray's panels can explain. */
fun filterTrayHelpConditions(
    partners: List<PartnerTags>,
    search: FilterSearch?,
): Set<String> = buildSet {
    // The result is a set, so it is empty when there are no partners and no search.
    if (partners.isNotEmpty()) add("you share a calendar with someone")
    if (search != null) add("on Events")
}

/** The Filters title's help marker, hidden while help mode hides its buttons. */
@Composable
fun TrayTitleHelpButton() {
    val help = LocalHelpMode.current
    // The marker is hidden only when a help mode is present and its buttons are off; with no help
    // mode it still shows.
    if (help != null && !help.buttonsShown) return
    // The fixed 20 by 18 dp slot keeps the title's size steady, while the unbounded wrap lets the
    // button draw beyond the slot, centred.
    Box(modifier = Modifier.size(width = 20.dp, height = 18.dp), contentAlignment = Alignment.Center) {
        HelpButton(modifier = Modifier.wrapContentSize(unbounded = true))
    }
}

/** The body's height at [progress], read off the two panels it sits between. */
private fun heightAt(placeables: List<Placeable>, progress: Float): Int {
    // Take three panels 100, 200 and 300 high at progress 1.25: from is 1, to is 2, and the
    // fraction is 0.25, giving 225. Out-of-range progress is clamped to one end panel, so from and
    // to match and its height is returned.
    val from = floor(progress).toInt().coerceIn(0, placeables.lastIndex)
    val to = ceil(progress).toInt().coerceIn(0, placeables.lastIndex)
    return lerp(placeables[from].height, placeables[to].height, progress - from)
}

/**
 * The preview device is 411 by 891 dp.
 */
@Preview(showSystemUi = true, device = "spec:width=411dp,height=891dp", group = "Sharing Filter")
@Composable
private fun FilterSheet_Sharing_Dropdown_Preview() {
    val sampleTags = listOf("work", "personal", "health", "fitness", "travel")

    // Toggling picks just the tapped tag, or clears when that tag is already the single selection.
    // A multi-tag state becomes the tapped tag.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }

    FilterSheet(
        tags = sampleTags.map { EventTag.fixed(it, it, Colour(180, 83, 9)) },
        filterState = filterState,
        onToggleTag = { tagId ->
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

    // The preview starts with "work" selected. Here a multi-tag state clears to None on toggle.
    var filterState by remember {
        mutableStateOf<TagFilterState>(TagFilterState.SingleTag("work"))
    }

    FilterSheet(
        tags = sampleTags.map { EventTag.fixed(it, it, Colour(180, 83, 9)) },
        filterState = filterState,
        onToggleTag = { tagId ->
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

@Preview(showSystemUi = true, group = "Compact Filter")
@Composable
private fun FilterSheet_2Tags_Preview() {
    // Test scenario: Few tags
    val sampleTags = listOf("work", "personal")

    // Uses the same toggle rules with only two tags, to show the sheet when there are few tags.
    var filterState by remember {
        mutableStateOf<TagFilterState>(TagFilterState.SingleTag("work"))
    }

    FilterSheet(
        tags = sampleTags.map { EventTag.fixed(it, it, Colour(180, 83, 9)) },
        filterState = filterState,
        onToggleTag = { tagId ->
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
