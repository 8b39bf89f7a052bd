package com.ralrazo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventTag
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.asComposeColor

/**
 * Collapsed handle bar with an expandable filter panel below it. The handle stays on screen while
 * expanded is toggled by tapping anywhere on the row.
 */
@Composable
fun FilterSheet(
    /** User's own tags. Always shown. */
    tags: List<EventTag>,
    /** Active state of the shared filter — drives which tag pill is solid. */
    filterState: TagFilterState,
    onToggleTag: (String) -> Unit,
    onClear: () -> Unit,
    /** Toggle the hidden tags in `filterState`. */
    onToggleShowHidden: () -> Unit = {},
    /** Calendars shared with the current user, with their tag sets. */
    partners: List<PartnerTags> = emptyList(),
    /** Currently-selected owner id. */
    selectedOwnerId: String? = null,
    /** Switch the active owner. */
    onSelectOwner: (String) -> Unit = {},
    /** Measured height of the handle bar in dp, so the host can pad the
     *  content behind the sheet. */
    onHandleHeightChanged: (Dp) -> Unit = {},
    /** Active search, if any; the collapsed header mirrors its query. */
    search: FilterSearch? = null,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val density = LocalDensity.current
    // The tray just presents the active query when one exists.
    val searching = search?.isActive ?: false

    // Collapsed by default. User can tap the handle to expand; tapping again
    // toggles it back.
    var expanded by remember { mutableStateOf(false) }

    // Tag panels — own tags first, then one panel per partner.
    val panels = listOf(tags) + partners.map { it.tags }
    // Panels hold own tags at index 0 and partner i at index i + 1, so a non-zero index means a
    // partner's panel is shown.
    val selectedIndex = memberIndexOf(selectedOwnerId, partners)
    // Any index outside panels falls back to the user's own tags rather than throwing.
    val visibleTags = panels.getOrElse(selectedIndex) { tags }

    // The tag that's currently lit (for the dot's colour).
    val activeTag = (filterState as? TagFilterState.SingleTag)?.let { sel ->
        visibleTags.firstOrNull { it.id == sel.tagId }
    }

    // Hidden-mode wins over tag colour because the dot is the user's
    // ambient indicator that the digest is in a non-default mode.
    val showHidden = filterState is TagFilterState.ShowHidden
    // When search is active and no tag is lit it's "All tags" with a
    // query applied — flip the dot to the accent so the user can see
    // at a glance that a text filter is in play. When a tag IS lit its
    // colour wins.
    val handleAccent = when {
        // Branch order is the priority: hidden mode, then search with no lit tag, then tag colour,
        // then muted.
        showHidden -> colors.accent
        searching && activeTag == null -> colors.accent
        // A tag with no colour for the current theme falls back to muted, so the dot still
        // renders.
        activeTag != null -> activeTag.colourForTheme(theme)?.asComposeColor() ?: colors.muted
        else -> colors.muted
    }
    // Show coloured dot whenever a filter is set, a partner's panel is
    // selected, or a search is active.
    val dotVisible = filterState !is TagFilterState.None || selectedIndex != 0 || searching

    // 0° draws the chevron pointing down and 180° flips it up while expanded, animated over 200
    // ms.
    val chevronRotation by animateFloatAsState(
        targetValue   = if (expanded) 180f else 0f,
        animationSpec = tween(200),
        label         = "chevron",
    )

    Column(modifier = modifier.fillMaxWidth()) {
        // Clip and border use the same 16dp top-corner shape so the outline follows the rounded
        // corners. The bottom corners stay square.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
        ) {
            // Handle row — always visible.
            // Clickable via the wrapping Row's tap target so the whole pill is tappable.
            val handleTap = remember { MutableInteractionSource() }
            // onSizeChanged sits ahead of padding in the chain, so the reported height includes
            // the 10dp top and bottom padding. It fires on first layout and on every later size
            // change. indication is null, so a tap shows no ripple.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Measure the collapsed handle so the host can pad behind it.
                    .onSizeChanged { onHandleHeightChanged(with(density) { it.height.toDp() }) }
                    .helpTopic(
                        "filters.tray",
                        conditions = filterTrayHelpConditions(partners, search),
                    )
                    .annotationPart("filters")
                    .clickable(
                        interactionSource = handleTap,
                        indication        = null,
                        onClick           = { expanded = !expanded },
                    )
                    .a11yLabel(
                        context = "Filters",
                        role = Role.Button,
                        // State only, not a command.
                        stateDescription = SpokenLabels.expansion(expanded),
                    )
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // Left side: dot + "Filters" label
                Row(
                    modifier              = Modifier.weight(1f, fill = false),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment     = Alignment.CenterVertically,
                ) {
                    // Coloured dot rendered only while the dot is visible.
                    if (dotVisible) {
                        // The 7dp dot takes the same colour as the label and chevron, so all three
                        // switch together.
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .background(handleAccent, CircleShape)
                        )
                    }
                    // Label priority:
                    //   • Search active, sheet collapsed → quoted query
                    //     so the user can SEE what they're filtering by
                    //     even with the panel hidden.
                    //   • Otherwise → "Filters".
                    val label = if (searching && !expanded)
                        "“${search!!.query.trim()}”"
                    else "Filters"
                    // The label is single-line with ellipsis. A long quoted query is truncated,
                    // and the left row's weight(fill = false) lets it shrink so the chevron keeps
                    // its space.
                    Text(
                        text          = label,
                        color         = if (dotVisible) handleAccent else colors.muted,
                        fontSize      = 14.sp,
                        fontWeight    = FontWeight.SemiBold,
                        fontFamily    = bodyFont,
                        maxLines      = 1,
                        overflow      = TextOverflow.Ellipsis,
                    )
                    // Title help button — only in the expanded state.
                    if (expanded) TrayTitleHelpButton()
                }
                // Right side: chevron (rotates on expand/collapse)
                Canvas(
                    modifier = Modifier
                        .rotate(chevronRotation)
                        .size(16.dp)
                ) {
                    // Worked numbers for the 16dp canvas: armLen = 16 × 0.35 = 5.6dp. The V is
                    // 11.2dp wide and 5.6dp tall, centred, with its apex below centre.
                    val sw     = 1.5.dp.toPx()
                    val armLen = size.minDimension * 0.35f
                    val cx     = size.width  / 2f
                    val cy     = size.height / 2f
                    // Matches the label colour rule so the chevron dims or lights with the dot.
                    val col    = if (dotVisible) handleAccent else colors.muted
                    drawLine(col, Offset(cx - armLen, cy - armLen * 0.5f), Offset(cx, cy + armLen * 0.5f), sw, StrokeCap.Round)
                    drawLine(col, Offset(cx, cy + armLen * 0.5f), Offset(cx + armLen, cy - armLen * 0.5f), sw, StrokeCap.Round)
                }
            }

            // Expandable content — animated in.
            AnimatedVisibility(
                visible = expanded,
                enter   = expandVertically(expandFrom = Alignment.Top),
                exit    = shrinkVertically(shrinkTowards = Alignment.Top),
            ) {
                // The content receives the full tag and partner lists plus the selected owner, not
                // visibleTags, so it works from the same inputs as the handle.
                FilterSheetContent(
                    tags               = tags,
                    filterState        = filterState,
                    onToggleTag        = onToggleTag,
                    onToggleShowHidden = onToggleShowHidden,
                    partners           = partners,
                    selectedOwnerId    = selectedOwnerId,
                    onSelectOwner      = onSelectOwner,
                    search             = search,
                )
            }
        }
    }
}
