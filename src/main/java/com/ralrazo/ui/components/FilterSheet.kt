/*
 * Builds the calendar's filter tray: a handle bar that is always shown, and an expandable panel
 * with an optional search field, a member picker and rows of tag chips. FilterSheet derives the
 * handle's dot colour, label and chevron from the filter state, the search and the selected owner,
 * and hands the same callbacks on to FilterList when expanded. FilterList lines up "You" plus each
 * partner as parallel lists of names and tag panels, indexed by the position from memberIndexOf,
 * and animates a float progress toward that position. MemberPicker uses that progress to slide a
 * highlight, and FilterChipRow renders one panel's chips with a Show Hidden chip in front. All
 * filter state lives with the caller and reaches this code through callbacks; the only local state
 * is the expanded flag and the animations.
 */
package com.ralrazo.ui.components

import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.dp
import com.ralrazo.models.EventOwner
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.colours.Colour
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.annotationPart
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.a11y.SpokenLabels
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.TagFilterState
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.selectedTagIds
import com.ralrazo.ui.components.inputs.CalendarPickerTheme
import com.ralrazo.ui.util.isLight

/** Spacing between chips in the tag row, in dp. */
internal val TagChipGapDp = 8.dp
/** Three quarters of [TagChipGapDp], halved. */
private val TagChipHorizontalPaddingDp = TagChipGapDp * 0.75f / 2

/** Maximum number of segments in the member pill. */
private const val MaxPillSegments = 3

/** Display label used for the "no member" ("You") choice in the member pill. */
const val YouLabel = "You"

/**
 * Preset list of personal tags.
 */
private val YourTags = listOf(
    EventTag("y-work", "Work", Colour(180, 83, 9), Colour(180, 83, 9)),
    EventTag("y-pers", "Personal", Colour(56, 142, 60), Colour(56, 142, 60)),
    EventTag("y-fit", "Fitness", Colour(0, 105, 92), Colour(0, 105, 92)),
    EventTag("y-fam", "Family", Colour(123, 31, 162), Colour(123, 31, 162))
)

/**
 * Sample partner with three tags, used by both sharing previews below.
 */
private val Wife = PartnerTags(
    EventOwner("m-wife", "Wife"),
    listOf(
        EventTag("w-work", "Work", Colour(21, 101, 192), Colour(21, 101, 192)),
        EventTag("w-health", "Health", Colour(173, 20, 87), Colour(173, 20, 87)),
        EventTag("w-pers", "Personal", Colour(106, 27, 154), Colour(106, 27, 154))
    )
)

/**
 * Sample partner with two tags, used only by the dropdown preview.
 */
private val SmallChild = PartnerTags(
    EventOwner("m-small", "Small Child"),
    listOf(
        EventTag("s-sport", "Sport", Colour(46, 125, 50), Colour(46, 125, 50)),
        EventTag("s-school", "School", Colour(230, 81, 0), Colour(230, 81, 0))
    )
)

/**
 * Sample partner with three tags, used only by the dropdown preview.
 */
private val OlderChild = PartnerTags(
    EventOwner("m-older", "Older Child"),
    listOf(
        EventTag("o-music", "Music", Colour(216, 67, 21), Colour(216, 67, 21)),
        EventTag("o-work", "Work", Colour(2, 119, 189), Colour(2, 119, 189)),
        EventTag("o-uni", "Uni", Colour(69, 39, 160), Colour(69, 39, 160))
    )
)

/** Pill position of the partner matching [ownerId] (1-based), or 0 (You) when not found or null. */
fun memberIndexOf(ownerId: String?, partners: List<PartnerTags>): Int {
    // A null owner means the user's own calendar, which always sits at slot 0.
    if (ownerId == null) return 0
    // Matches on memberId, so with duplicate ids the first partner in the list wins.
    val idx = partners.indexOfFirst { it.owner.memberId == ownerId }
    // Shifted by one because slot 0 belongs to "You"; for partners [Wife, Small Child] and ownerId
    // "m-small", idx is 1 and the result is 2, while an unknown id falls back to 0.
    return if (idx >= 0) idx + 1 else 0
}

/** The member id of the partner at pill position [index] (1-based; 0 = You = null), or null. */
fun ownerIdAt(index: Int, partners: List<PartnerTags>): String? =
    if (index == 0) null else partners.getOrNull(index - 1)?.owner?.memberId

/**
 * Collapsible filter tray whose expanded flag is kept locally, while every filter choice goes back
 * to the caller through the callbacks.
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
    onSelectOwner: (String?) -> Unit = {},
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
    // Density is needed to turn the handle's measured pixel height into dp for
    // onHandleHeightChanged.
    val density = LocalDensity.current
    // The tray just presents the active query when one exists.
    val searching = search?.isActive ?: false

    // Collapsed by default. User can tap the handle to expand; tapping again
    // toggles it back.
    var expanded by remember { mutableStateOf(false) }

    // Tag panels — own tags first, then one panel per partner.
    val panels = listOf(tags) + partners.map { it.tags }
    // An owner id that matches no partner gives 0, so the tray shows the user's own tags.
    val selectedIndex = memberIndexOf(selectedOwnerId, partners)
    // memberIndexOf returns 0 to partners.size and panels holds partners.size + 1 lists, so the
    // index lines up with the own-tags-first order.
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
        // Show Hidden mode takes the accent ahead of every other case.
        showHidden -> colors.accent
        // A search with no matching lit tag also gets the accent, so the dot still signals a text
        // filter.
        searching && activeTag == null -> colors.accent
        // The lit tag is looked up only in the visible panel; if the selected tag id belongs to
        // another member's panel, activeTag is null and the dot drops to muted (or accent while
        // searching).
        activeTag != null -> activeTag.colourForTheme(theme)?.asComposeColor() ?: colors.muted
        else -> colors.muted
    }
    // Show coloured dot whenever a filter is set, a partner's panel is
    // selected, or a search is active.
    val dotVisible = filterState !is TagFilterState.None || selectedIndex != 0 || searching

    // Turns the chevron from 0 to 180 degrees over 200 ms, so the downward V drawn below points up
    // while the tray is open.
    val chevronRotation by animateFloatAsState(
        targetValue   = if (expanded) 180f else 0f,
        animationSpec = tween(200),
        label         = "chevron",
    )

    // The outer column takes the caller's modifier, and the inner column carries the rounded
    // surface.
    Column(modifier = modifier.fillMaxWidth()) {
        // Only the top corners are rounded, and the border reuses the same shape so its outline
        // follows the clip.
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
            // onSizeChanged comes before padding in the chain, so the reported height includes the
            // 10 dp vertical padding; it fires again whenever the row's size changes, for example
            // when the label switches. The whole row toggles expanded, and indication is null so
            // no ripple is drawn.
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
                        label = "Filters",
                        role = Role.Button,
                        // State only, not a command.
                        state = SpokenLabels.expansion(expanded),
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
                        // A 7 dp dot filled with handleAccent, present only while a filter, a
                        // partner panel or a search is in effect.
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
                    // The label shares the dot's colour while the dot shows, and is muted
                    // otherwise. The quoted query above can use search!! because searching is only
                    // true when search is non-null.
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
                    // Stroke width 1.5 dp, converted to pixels for drawLine.
                    val sw     = 1.5.dp.toPx()
                    // Each arm spans 35% of the smaller side; on the 16 dp canvas that is 5.6 dp
                    // across and 2.8 dp up or down from the centre.
                    val armLen = size.minDimension * 0.35f
                    val cx     = size.width  / 2f
                    val cy     = size.height / 2f
                    // The chevron takes the same colour as the label.
                    val col    = if (dotVisible) handleAccent else colors.muted
                    // Left arm, running from the upper left down to the centre bottom point.
                    drawLine(col, Offset(cx - armLen, cy - armLen * 0.5f), Offset(cx, cy + armLen * 0.5f), sw, StrokeCap.Round)
                    // Right arm, running back up from the same bottom point, so the V points down
                    // at 0 degrees.
                    drawLine(col, Offset(cx, cy + armLen * 0.5f), Offset(cx + armLen, cy - armLen * 0.5f), sw, StrokeCap.Round)
                }
            }

            // Expandable content — animated in.
            AnimatedVisibility(
                visible = expanded,
                enter   = expandVertically(expandFrom = Alignment.Top),
                exit    = shrinkVertically(shrinkTowards = Alignment.Top),
            ) {
                // The expanded body reuses FilterList with the sheet's callbacks and keeps its
                // default 260 dp grid height cap.
                FilterList(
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

/**
 * Stacks the optional search field, the member picker shown only when sharing, and a height-capped
 * scrolling block that holds every member's tag panel, with the selection driven by
 * selectedOwnerId.
 */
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
    // The member picker appears only when at least one partner is shared.
    val sharing = partners.isNotEmpty()
    // names and panels are built in the same order, so index i names the member whose tags are
    // panels[i].
    val names = listOf("You") + partners.map { it.owner.displayName }
    val panels = listOf(tags) + partners.map { it.tags }
    // Same 0-based position as in FilterSheet: 0 is You and 1..n are partners.
    val selected = memberIndexOf(selectedOwnerId, partners)

    // progress moves from the old index toward the new one over 190 ms and is fractional
    // mid-slide; for example, going from 0 to 2 passes through 1.0 about halfway.
    val progress by animateFloatAsState(
        targetValue = selected.toFloat(),
        animationSpec = MemberSlideSpec,
        label = "member"
    )
    // Show Hidden is drawn selected only in the ShowHidden state.
    val hiddenActive = filterState is TagFilterState.ShowHidden

    Column(modifier = modifier.fillMaxWidth()) {
        // Search sits at the head of the filter surface, above the tag lists.
        if (search != null) {
            // The search field is rendered first only when a search object is supplied.
            EventSearchField(
                search = search,
                modifier = Modifier.helpTopic("events.search")
            )
            Spacer(Modifier.height(12.dp))
        }
        // With no partners this block is skipped, and only the user's own panel is shown.
        if (sharing) {
            Box(modifier = Modifier.helpTopic("filters.whose")) {
                // The lambda turns a pill index back into an owner id, sending null for 0 and the
                // partner's memberId for i ≥ 1.
                MemberPicker(
                    names,
                    selected,
                    progress,
                    { i ->
                        // Index 0 is the user's own tags; the rest map to partners in order.
                        onSelectOwner(if (i == 0) null else partners[i - 1].owner.memberId)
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
            // heightIn is applied before verticalScroll so the scroll viewport is capped at
            // maxHeight; a null maxHeight leaves the grid at its full height.
            Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState())
        } else Modifier
        Box(modifier = gridMod) {
            // Every member's panel is passed in, not just the selected one, together with the
            // animated progress that SlidingPanels receives.
            SlidingPanels(progress) {
                // Each panel gets the same filterState, so a tag id selected in one panel is lit
                // wherever that id appears.
                panels.forEach { fixed ->
                    FilterChipRow(
                        tags = fixed,
                        filterState = filterState,
                        theme = theme,
                        bodyFont = bodyFont,
                        onToggleTag = onToggleTag,
                        showHiddenSelected = hiddenActive,
                        showHiddenDimmed = filterState.selectedTagIds != null,
                        onToggleShowHidden = onToggleShowHidden
                    )
                }
            }
        }
    }
}

/** Animation used when sliding between members' tag panels. */
private val MemberSlideSpec: TweenSpec<Float> = tween(durationMillis = 190)

/**
 * Picks the member control: a sliding pill for up to MaxPillSegments names, and WhoseCalendarRow
 * otherwise, which does not receive progress.
 */
@Composable
fun MemberPicker(
    names: List<String>,
    selectedIndex: Int,
    progress: Float,
    onSelect: (Int) -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    // With "You" counted, one or two partners (2 or 3 names) use the pill, and three partners (4
    // names) switch to the row.
    if (names.size <= MaxPillSegments) {
        MemberPill(names, selectedIndex, progress, onSelect, colors, bodyFont)
    } else {
        WhoseCalendarRow(names, selectedIndex, onSelect)
    }
}

/**
 * Segmented pill with one equal-width text per member and an accent capsule drawn behind the text
 * that slides with progress.
 */
@Composable
private fun MemberPill(
    names: List<String>,
    selectedIndex: Int,
    progress: Float,
    onSelect: (Int) -> Unit,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    // Read into a local for use inside the drawBehind lambda.
    val accent = colors.accent
    // drawBehind comes after padding(3.dp), so the highlight is drawn inside the 3 dp inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(colors.surface2)
            .padding(3.dp)
            .drawBehind {
                // Sliding highlight behind the selected member, positioned by progress
                if (names.isEmpty()) return@drawBehind
                // Equal segments match the weight(1f) texts below; for example, a 300 px inner
                // width with 3 names gives 100 px per segment, and progress 1.5 puts the
                // highlight's left edge at 150 px.
                val segment = size.width / names.size
                // The corner radius is half the height, which turns the highlight into a capsule.
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(segment * progress, 0f),
                    size = Size(segment, size.height),
                    cornerRadius = CornerRadius(size.height / 2f),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index passed to onSelect is the same position used by memberIndexOf and panels.
        names.forEachIndexed { index, name ->
            val src = remember { MutableInteractionSource() }
            // The selected text switches to the background colour as soon as selectedIndex
            // changes, while the highlight is still sliding.
            Text(
                text = name,
                modifier = Modifier
                    .weight(1f)
                    .clickable(interactionSource = src, indication = null) { onSelect(index) }
                    .padding(horizontal = 0.dp, vertical = 6.dp),
                color = if (index == selectedIndex) colors.bg else colors.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}

/**
 * Accent-outlined toggle chip for Show Hidden mode, drawn in the same 6 dp rounded style as the
 * tag chips.
 */
@Composable
private fun ShowHiddenChip(
    selected: Boolean,
    dimmed: Boolean,
    colors: com.ralrazo.CalendarColors,
    bodyFont: androidx.compose.ui.text.font.FontFamily,
    onClick: () -> Unit,
) {
    // Faded to 40% only when another filter is selected and this chip is off; once selected it
    // stays fully opaque.
    val alpha = if (dimmed && !selected) 0.4f else 1f
    // Selected means an accent fill; unselected is transparent, leaving just the accent border.
    val bgColor = if (selected) colors.accent else Color.Transparent
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .helpTopic("filters.show-hidden")
            .alpha(alpha)
            .clip(RoundedCornerShape(6.dp))
            .background(bgColor)
            .border(2.dp, colors.accent, RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .a11yLabel(
                role = Role.Button,
                selected = selected,
            )
            .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Text uses the background colour on the accent fill and the accent colour when unfilled.
        Text(
            text = "Show Hidden",
            color = if (selected) colors.bg else colors.accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            modifier = Modifier.padding(horizontal = TagChipHorizontalPaddingDp),
        )
    }
}

/**
 * Show Hidden chip followed by a thin vertical divider that separates it from the tag chips after
 * it.
 */
@Composable
private fun ShowHiddenLead(
    showHiddenSelected: Boolean,
    showHiddenDimmed: Boolean,
    colors: CalendarColors,
    bodyFont: FontFamily,
    onToggleShowHidden: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShowHiddenChip(
            selected = showHiddenSelected,
            dimmed = showHiddenDimmed,
            colors = colors,
            bodyFont = bodyFont,
            onClick = onToggleShowHidden,
        )
        // A 10 dp gap, then a 1 dp by 22 dp divider line in the divider colour.
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier
                .width(1.dp)
                .height(22.dp)
                .background(colors.divider),
        )
    }
}

/** Border derived from the tag colour: made lighter for light tags and darker for dark ones. */
private fun getBorderColour(tag: EventTag, theme: ThemeColourTransformer.Theme): Color {
    // The tag's colour for the current theme.
    val base = tag.colourForTheme(theme)
    // A light colour is pushed lighter and a dark one darker, each by 0.5, so the border matches
    // the chip's own brightness.
    val adjusted = if (base.isLight()) base.makeLighter(0.5) else base.makeDarker(0.5)
    // Converted to a Compose Color for border().
    return adjusted.asComposeColor()
}

/**
 * Tappable tag chip, filled with the tag's theme colour, outlined when active and faded when
 * another tag is active.
 */
@Composable
private fun FilterTagChip(
    tag: EventTag,
    isActive: Boolean,
    faded: Boolean,
    onToggle: () -> Unit,
    theme: ThemeColourTransformer.Theme,
    bodyFont: FontFamily,
) {
    val tagColor = tag.colourForTheme(theme).asComposeColor()
    // Inactive chips still draw a 2 dp border, just transparent, so the chip keeps its size when
    // it becomes active.
    val borderColor = if (isActive) getBorderColour(tag, theme) else Color.Transparent
    // Fading animates to 40% or back to full over 300 ms, not instantly.
    val chipAlpha by animateFloatAsState(
        targetValue = if (faded) 0.4f else 1f,
        animationSpec = tween(300),
        label = "chip_alpha",
    )
    Row(
        modifier = Modifier
            .helpTopic("filters.tag")
            .alpha(chipAlpha)
            .clip(RoundedCornerShape(6.dp))
            .background(tagColor)
            .border(2.dp, borderColor, RoundedCornerShape(6.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            )
            .a11yLabel(selected = isActive, role = Role.Button)
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Black or white text is picked from the fill's lightness for contrast, and long names
        // wrap to at most two lines.
        Text(
            text = tag.name,
            color = if (tagColor.isLight()) Color.Black else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = bodyFont,
            maxLines = 2,
            softWrap = true,
            modifier = Modifier.padding(horizontal = TagChipHorizontalPaddingDp, vertical = 0.dp),
        )
    }
}

// Reports the measured handle height, converted to dp.
private fun reportHandleHeight(onHandleHeightChanged: (Dp) -> Unit, density: Density, size: IntSize) {
    // Converts the measured pixel height to dp with the given density before calling back.
    with(density) {
        onHandleHeightChanged(size.height.toDp())
    }
}

// Draws the chevron on the sheet handle, in the accent colour while the dot is visible.
private fun DrawScope.drawHandleChevron(dotVisible: Boolean, handleAccent: Color, colors: CalendarColors) {
    // 2 dp round-capped and round-joined stroke.
    val stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Three points form an upward caret; on a 16 dp canvas they fall at (4, 10), (8, 6) and (12,
    // 10) dp.
    val path = Path().apply {
        moveTo(size.width * 0.25f, size.height * 0.625f)
        lineTo(size.width * 0.5f, size.height * 0.375f)
        lineTo(size.width * 0.75f, size.height * 0.625f)
    }
    // Uses the accent while the dot is visible and the faint colour otherwise.
    drawPath(path, color = if (dotVisible) handleAccent else colors.faint, style = stroke)
}

// Tag Iteration Preview

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun FilterSheet_Preview() {
    // Six sample tags with identical light and dark colours.
    val sampleTags = listOf(
        EventTag(id = "1", name = "Work", lightModeColour = Colour(180, 83, 9), darkModeColour = Colour(180, 83, 9)),
        EventTag(id = "2", name = "Personal", lightModeColour = Colour(56, 142, 60), darkModeColour = Colour(56, 142, 60)),
        EventTag(id = "3", name = "Urgent", lightModeColour = Colour(198, 40, 40), darkModeColour = Colour(198, 40, 40)),
        EventTag(id = "4", name = "Later", lightModeColour = Colour(255, 165, 0), darkModeColour = Colour(255, 165, 0)),
        EventTag(id = "5", name = "Family", lightModeColour = Colour(128, 0, 128), darkModeColour = Colour(128, 0, 128)),
        EventTag(id = "6", name = "Bank Holiday", lightModeColour = Colour(30, 136, 229), darkModeColour = Colour(30, 136, 229))
    )
    // Starts with tag "2" (Personal) lit, so the handle dot shows in its green.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.SingleTag("2")) }

    // Supplies the light sand palette to LocalCalendarColors for the preview.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Arguments are positional and must follow the parameter order: tags, filter state, the
        // tag toggle and clear.
        FilterSheet(
            sampleTags,
            filterState,
            { filterState = TagFilterState.SingleTag(it) },
            {},
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFFFF8E1)
@Composable
private fun FilterSheet_2Tags_Preview() {
    // Same as above with only two tags, to preview a short chip row.
    val sampleTags = listOf(
        EventTag(id = "1", name = "Work", lightModeColour = Colour(180, 83, 9), darkModeColour = Colour(180, 83, 9)),
        EventTag(id = "2", name = "Personal", lightModeColour = Colour(56, 142, 60), darkModeColour = Colour(56, 142, 60))
    )
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.SingleTag("2")) }

    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Every tap selects that tag; the clear callback does nothing here.
        FilterSheet(
            sampleTags,
            filterState,
            { filterState = TagFilterState.SingleTag(it) },
            {},
        )
    }
}

/**
 * Wraps the Show Hidden lead and one chip per tag across lines, and works out from filterState
 * which chips are active and which are faded.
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
    val colors = LocalCalendarColors.current

    // FlowRow moves chips to a new line when the width runs out.
    FlowRow {
        // Hidden cloud sits to the left of the tag chips.
        ShowHiddenLead(
            showHiddenSelected = showHiddenSelected,
            showHiddenDimmed = showHiddenDimmed,
            colors = colors,
            bodyFont = bodyFont,
            onToggleShowHidden = onToggleShowHidden,
        )

        // Chips follow the order of the tags list.
        tags.forEach { tag ->
            val selected = filterState.selectedTagIds
            // A null selectedTagIds means no tag filter, so nothing is active.
            val isActive = selected?.contains(tag.id) == true
            // While any tag is selected, the unselected ones fade back.
            val faded = selected != null && !isActive
            // The tag id is captured per chip, so onToggleTag receives that chip's id.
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

/**
 * One partner gives two names, which falls within MaxPillSegments, so this preview shows the
 * sliding pill.
 */
@Preview(name = "Sharing pill (editorial)", widthDp = 420, heightDp = 90)
@Composable
private fun FilterSheet_Sharing_Pill_Preview() {
    // Starts with no filter, so the dot stays hidden until something is chosen.
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    // Null owner starts on the user's own panel.
    var owner by remember { mutableStateOf<String?>(null) }
    CalendarPickerTheme {
        FilterSheet(
            tags = YourTags,
            filterState = filterState,
            onToggleTag = { id ->
                filterState = if ((filterState as? TagFilterState.SingleTag)?.tagId == id) {
                    // The second tap on the same tag returns to no filter.
                    TagFilterState.None
                } else {
                    // Any other tag replaces the current single selection.
                    TagFilterState.SingleTag(id)
                }
            },
            onClear = { filterState = TagFilterState.None },
            partners = listOf(Wife),
            selectedOwnerId = owner,
            onSelectOwner = { id ->
                owner = id
                filterState = TagFilterState.None
            },
        )
    }
}

/**
 * Three partners give four names, which is more than MaxPillSegments, so MemberPicker falls
 * through to WhoseCalendarRow.
 */
@Preview(name = "Sharing dropdown (editorial)", widthDp = 420, heightDp = 90)
@Composable
private fun FilterSheet_Sharing_Dropdown_Preview() {
    var filterState by remember { mutableStateOf<TagFilterState>(TagFilterState.None) }
    var owner by remember { mutableStateOf<String?>(null) }
    CalendarPickerTheme {
        // Unlike the pill preview, tapping a lit tag reselects it instead of clearing it.
        FilterSheet(
            tags = YourTags,
            filterState = filterState,
            onToggleTag = { id -> filterState = TagFilterState.SingleTag(id) },
            onClear = { filterState = TagFilterState.None },
            partners = listOf(Wife, SmallChild, OlderChild),
            selectedOwnerId = owner,
            onSelectOwner = { id ->
                owner = id
                filterState = TagFilterState.None
            },
        )
    }
}
