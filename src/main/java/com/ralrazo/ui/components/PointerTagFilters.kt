/*
 * Renders the tag-filter sidebar for pointer-driven layouts, plus a bare column of the same
 * checkboxes. PointerTagFilters reads the incoming TagFilterState and optional partner list, then
 * stacks a header, an optional member picker, the show-hidden switch and one PointerTagRow per
 * tag. Each row turns hover, clicks and right-click presses into calls to the callbacks it was
 * given. Filter state is never changed here, only reported through those callbacks. The only local
 * state is each row's hover sources and menu-open flag. TagCheckbox is shared by the panel and
 * PointerTagCheckboxColumn so both draw the same colour and check state.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.a11y.a11yActions
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.selectedTagIds
import com.ralrazo.ui.colours.shows

/**
 * Distance of the name tooltip below the top of the name's Box; it is converted to pixels before
 * use because Popup takes an IntOffset.
 */
private val TooltipGap: Dp = 26.dp

/** Tag-filter panel for pointer targets: a "FILTERS" header (with "Show All" when the filter is
 * narrowed), a member picker when [partners] is non-empty, the show-hidden switch, then one row
 * per tag. Clicking a tag's name calls [onToggleOnly]; each row also has a contextual menu with
 * Show Only, Hide, Show All Tags and Edit Tag. */
@Composable
fun PointerTagFilters(
    tags: List<EventTag>,
    filterState: TagFilterState,
    onToggleChecked: (String) -> Unit,
    onToggleOnly: (String) -> Unit,
    onShowOnly: (String) -> Unit,
    onHide: (String) -> Unit,
    onShowAll: () -> Unit,
    onEditTags: () -> Unit,
    onToggleShowHidden: () -> Unit,
    partners: List<PartnerTags> = emptyList(),
    selectedOwnerId: String? = null,
    onSelectOwner: (String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // The "Show All" link appears only when selectedTagIds is non-null.
    val narrowed = filterState.selectedTagIds != null
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take the free width, which pushes "Show All" to the row's
            // right end.
            Text(
                text = "FILTERS",
                color = c.faint, fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = font,
                letterSpacing = 1.6.sp, modifier = Modifier.weight(1f),
            )
            if (narrowed) {
                Text(
                    text = "Show All", color = c.accent, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    fontFamily = font,
                    modifier = Modifier.clickable(onClick = onShowAll)
                        .a11yLabel("Show All Tags", Role.Button),
                )
            }
        }
        if (partners.isNotEmpty()) {
            // Index 0 is always the user, and partner i sits at index i + 1, so the picker's
            // indices line up with this list.
            val labels = listOf("You") + partners.map { it.owner.displayName }
            val targetIndex = memberIndexOf(selectedOwnerId, partners)
            // Eases the animated value from the old index to the new one, for example from 0f to
            // 2f, instead of jumping; MemberPicker gets both the exact target and this animated
            // value.
            val progress by animateFloatAsState(targetValue = targetIndex.toFloat(), label = "member")
            // The picker reports an index, which ownerIdAt maps back to an owner id before
            // onSelectOwner is called.
            MemberPicker(
                labels, targetIndex, progress,
                { onSelectOwner(ownerIdAt(it, partners)) },
                c, font,
            )
            Spacer(Modifier.height(10.dp))
        }
        // The switch reads as on only when the state is exactly the ShowHidden subtype.
        ShowHiddenRow(on = filterState is TagFilterState.ShowHidden, onToggle = onToggleShowHidden)
        // Each row's lambdas capture tag.id, so the row's own callbacks take no arguments.
        tags.forEach { tag ->
            PointerTagRow(
                tag = tag,
                checked = filterState.shows(tag.id),
                onToggleChecked = { onToggleChecked(tag.id) },
                onNameClick = { onToggleOnly(tag.id) },
                onShowOnly = { onShowOnly(tag.id) },
                onHide = { onHide(tag.id) },
                onShowAll = onShowAll,
                onEditTags = onEditTags,
            )
        }
    }
}

/** The sidebar's show-hidden switch, as a full-width row: a "Show hidden" label on the left, a
 * track with a knob on the right. */
@Composable
private fun ShowHiddenRow(on: Boolean, onToggle: () -> Unit) {
    val c = LocalCalendarColors.current
    // The whole row is the click target, and its accessibility label carries the current on/off
    // state.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .clickable(onClick = onToggle)
            .a11yLabel(if (on) "Show Hidden, On" else "Show Hidden, Off", Role.Switch)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Show hidden", color = c.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current, modifier = Modifier.weight(1f),
        )
        // The track is 34dp by 19dp, and the 13dp knob inside it spans x 2–15dp when off and
        // 17–30dp when on.
        Box(
            modifier = Modifier.size(width = 34.dp, height = 19.dp).clip(RoundedCornerShape(10.dp))
                .background(if (on) c.accentBg else c.surface)
                .border(1.dp, if (on) c.accent else c.border, RoundedCornerShape(10.dp)),
        ) {
            Box(
                modifier = Modifier.offset(x = if (on) 17.dp else 2.dp, y = 2.dp)
                    .size(13.dp).clip(CircleShape).background(if (on) c.accent else c.muted),
            )
        }
    }
    // Sits outside the Row, adding a gap below the switch before the first tag row.
    Spacer(Modifier.height(4.dp))
}

/** One tag row. Hovering highlights the row; hovering the name underlines it and shows a tooltip
 * beneath; clicking the name calls [onNameClick]. A right-click opens a contextual menu
 * ({Show Only, Hide} single-tag; {Show All Tags, Edit Tag} whole set). */
@Composable
private fun PointerTagRow(
    tag: EventTag,
    checked: Boolean,
    onToggleChecked: () -> Unit,
    onNameClick: () -> Unit,
    onShowOnly: () -> Unit,
    onHide: () -> Unit,
    onShowAll: () -> Unit,
    onEditTags: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    val colour = tag.colourForTheme(LocalCalendarThemeMode.current).asComposeColor()
    // Separate interaction sources let the row highlight and the name underline and tooltip track
    // hover independently.
    val rowHover = remember { MutableInteractionSource() }
    val nameHover = remember { MutableInteractionSource() }
    val rowHovered by rowHover.collectIsHoveredAsState()
    val nameHovered by nameHover.collectIsHoveredAsState()
    // Remembered per row, so only the row that was right-clicked opens its menu.
    val menuOpen = remember { mutableStateOf(false) }
    Box {
        // The background stays highlighted while the menu is open, even after the pointer leaves
        // the row.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(if (rowHovered || menuOpen.value) c.surface else Color.Transparent)
                .hoverable(rowHover)
                .pointerInput(tag.id) {
                    // Keyed on tag.id, so the loop restarts if this row is recomposed for a
                    // different tag.
                    awaitPointerEventScope {
                        // A secondary (right) click opens the contextual menu.
                        while (true) {
                            // Events are only observed, never consumed, so left clicks still reach
                            // the checkbox and name inside the row.
                            val event = awaitPointerEvent()
                            // Requires both a Press and the secondary button; a primary press, or
                            // a move with the secondary button held, leaves the menu closed.
                            if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                                menuOpen.value = true
                            }
                        }
                    }
                }
                .a11yActions(
                    "Show Only ${tag.name}" to onShowOnly,
                    "Hide ${tag.name}" to onHide,
                    "Show All Tags" to onShowAll,
                )
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox toggles only this tag, while the name next to it has a separate click
            // action.
            TagCheckbox(colour = colour, checked = checked, label = tag.name, onClick = onToggleChecked)
            Spacer(Modifier.width(11.dp))
            Box {
                // Checked tags show in full text colour and bold; hidden tags show faint and
                // normal weight.
                Text(
                    text = tag.name,
                    modifier = Modifier.hoverable(nameHover)
                        .clickable(onClick = onNameClick)
                        .a11yLabel("Show Only ${tag.name}", Role.Button),
                    color = if (checked) c.text else c.faint,
                    fontSize = 13.5.sp,
                    fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = font,
                    textDecoration = if (nameHovered) TextDecoration.Underline else null,
                )
                // The tooltip is suppressed while the menu is open so the two don't overlap.
                if (nameHovered && !menuOpen.value) {
                    // For example, 26dp at density 2 gives a 52-pixel downward offset.
                    val gap = with(LocalDensity.current) { TooltipGap.roundToPx() }
                    // The Popup is anchored to the Box wrapping the name, so it appears under the
                    // name and not under the checkbox.
                    Popup(offset = IntOffset(0, gap)) {
                        // Keeps the tooltip text out of any enclosing selection container.
                        DisableSelection {
                            Text(
                                text = "Show only ${tag.name}",
                                color = c.bg, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = font,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(c.text)
                                    .padding(horizontal = 8.dp, vertical = 5.dp),
                            )
                        }
                    }
                }
            }
        }
        // The menu is anchored to the outer Box around the row; dismissing it clears menuOpen,
        // which also lets the tooltip show again.
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            modifier = Modifier.background(c.surface),
        ) {
            DisableSelection {
                // Each item closes the menu before running its action, so the menu is already
                // collapsed when the filter state changes.
                MenuItem("Show Only ${tag.name}") { menuOpen.value = false; onShowOnly() }
                MenuItem("Hide ${tag.name}") { menuOpen.value = false; onHide() }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    color = c.divider,
                )
                MenuItem("Show All Tags") { menuOpen.value = false; onShowAll() }
                // onEditTags receives no tag id.
                MenuItem("Edit Tag") { menuOpen.value = false; onEditTags() }
            }
        }
    }
}

/** One row of the contextual menu, in the panel's bold type; hand cursor on hover. */
@Composable
private fun MenuItem(label: String, onClick: () -> Unit) {
    // handCursor is applied to the whole item, so the cursor changes anywhere over the row and not
    // only over the text.
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                color = LocalCalendarColors.current.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = LocalBodyFontFamily.current,
            )
        },
        onClick = onClick,
        modifier = Modifier.handCursor(),
    )
}

/** A rounded-square checkbox: a white check on the tag colour when shown, a faint fill of the
 * colour and no check when hidden. Labelled with `Role.Checkbox` and the shown/hidden state for
 * screen readers. */
@Composable
private fun TagCheckbox(
    colour: Color,
    checked: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    // Hidden tags keep their hue at 22% alpha so they stay identifiable. Clipping before clickable
    // bounds the click indication to the rounded square.
    Box(
        modifier = Modifier.size(15.dp).clip(RoundedCornerShape(4.5.dp))
            .background(if (checked) colour else colour.copy(alpha = 0.22f))
            .clickable(onClick = onClick)
            .a11yLabel(if (checked) "$label, Shown" else "$label, Hidden", Role.Checkbox),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            // The 9dp canvas is centred in the 15dp box, leaving a 3dp margin on each side.
            Canvas(modifier = Modifier.size(9.dp)) {
                // Points are fractions of the canvas size, so the check scales with it. At 9px,
                // for example, the path runs (0.72, 4.95) → (3.6, 7.65) → (8.55, 1.35).
                val path = Path().apply {
                    moveTo(size.width * 0.08f, size.height * 0.55f)
                    lineTo(size.width * 0.40f, size.height * 0.85f)
                    lineTo(size.width * 0.95f, size.height * 0.15f)
                }
                // The stroke width is given in dp and converted to pixels. Round caps and joins
                // soften the check's ends and its corner.
                drawPath(path, Color.White, style = Stroke(1.9.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/** Bare checkbox column: one checkbox per tag (show/hide only), with the same colours and state
 * as the labelled panel. */
@Composable
fun PointerTagCheckboxColumn(
    tags: List<EventTag>,
    filterState: TagFilterState,
    onToggleChecked: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Unlike the panel, this has no header, switch or names, and it centres each checkbox
    // horizontally.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        tags.forEach { tag ->
            Box(modifier = Modifier.size(30.dp), contentAlignment = Alignment.Center) {
                TagCheckbox(
                    colour = tag.colourForTheme(LocalCalendarThemeMode.current).asComposeColor(),
                    checked = filterState.shows(tag.id),
                    label = tag.name,
                    onClick = { onToggleChecked(tag.id) },
                )
            }
        }
    }
}
