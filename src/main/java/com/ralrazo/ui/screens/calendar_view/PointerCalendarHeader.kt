/*
 * Draws the pointer-layout calendar header: previous and next arrows, an eyebrow line over the
 * title, a today control, the view switch and an optional day-panel toggle. PointerCalendarHeader
 * builds each region as its own composable slot, picking narrow or wide variants from the window
 * width, and hands them to HeaderRows. HeaderRows' measure policy then either puts everything on
 * one line or gives the switch its own centred row above the controls. Every title candidate is
 * composed, and the policy measures only the first one that fits. The file also holds a standalone
 * zoom control and small button helpers that share the 33dp, 9dp-rounded style.
 */
package com.ralrazo.ui.screens.calendar_view

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.ui.a11y.a11yActions
import com.ralrazo.ui.a11y.a11yHeading
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.adaptive.LocalDayRailAffordable
import com.ralrazo.ui.adaptive.LocalWindowWidth
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor
import com.ralrazo.ui.components.PointerCalendarViewSwitch

/**
 * Used both as font size and as line height for the large title, so its line box matches the glyph
 * size.
 */
private val LargeTitleSize = 48.sp
/**
 * Window width from which the header may use its one-line layout.
 */
private val PointerHeaderOneLineMinWidth = 1280.dp
/**
 * Space on each side of the title block between the arrows in the two-row layout.
 */
private val NarrowArrowGap = 16.dp
/**
 * Used by the padding modifier and again inside the measure policy to rebuild the full pane width,
 * so both uses must stay equal.
 */
private val HeaderSidePadding = 22.dp

/**
 * Builds the header slots. eyebrow defaults to the year, onToday defaults to state.goToToday(),
 * and shortTitle, when given, is the fallback title candidate tried after title.
 */
@Composable
fun PointerCalendarHeader(
    state: CalendarState,
    title: String,
    year: Int,
    showingToday: Boolean,
    prevLabel: String,
    nextLabel: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onTitleTap: (() -> Unit)? = null,
    showRailToggle: Boolean = true,
    beforeToday: (@Composable () -> Unit)? = null,
    eyebrow: String = year.toString(),
    onToday: () -> Unit = { state.goToToday() },
    shortTitle: String? = null,
    largeTitle: Boolean = false,
) {
    // Colour set and font families come from composition locals, so the header follows whatever
    // theme wraps it.
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // When false, the after slot emits nothing, and the measure policy then reserves no width for
    // it.
    val dayRailAffordable = LocalDayRailAffordable.current
    // Below this window width the header splits into the switch row and a controls row.
    val oneLineAllowed = LocalWindowWidth.current >= PointerHeaderOneLineMinWidth
    // narrow depends only on window width. A wide window can still fall back to two rows when no
    // title fits, and then the wide variants (square arrows, TODAY button) appear in the two-row
    // layout.
    val narrow = !oneLineAllowed
    // The lambdas below become the measure policy's slots in this order: prev, next, eyebrow,
    // titles, before, switch, after.
    HeaderRows(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = HeaderSidePadding, top = 18.dp, end = HeaderSidePadding, bottom = 16.dp),
        oneLineAllowed = oneLineAllowed,
        largeTitle = largeTitle,
        prev = {
            if (narrow) {
                ViewNavArrow(true, c, prevLabel, onClick = onPrev)
            } else {
                // The wide variant draws its own chevron inside a square bordered button.
                SquareArrow(isLeft = true, label = prevLabel, onClick = onPrev)
            }
        },
        next = {
            if (narrow) {
                ViewNavArrow(false, c, nextLabel, onClick = onNext)
            } else {
                SquareArrow(isLeft = false, label = nextLabel, onClick = onNext)
            }
        },
        eyebrow = {
            if (narrow) {
                // The today chip sits beside the year over the title.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // In the narrow layout the eyebrow is larger and wider-spaced because it
                    // shares the line with the today chip.
                    Text(
                        text = eyebrow,
                        color = c.faint,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = inter,
                        letterSpacing = 3.sp,
                    )
                    // Narrow layouts get the today action here, and the before slot then leaves
                    // out the TODAY button, so only one today control shows.
                    TodayChip(onToday, showingToday)
                }
            } else {
                // The wide eyebrow is muted and smaller; TODAY lives in the before slot instead.
                Text(
                    text = eyebrow,
                    color = c.muted,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = inter,
                    letterSpacing = 1.9.sp,
                )
            }
        },
        titles = {
            // Each candidate title is composed; the layout picks the first that fits.
            val candidates = listOfNotNull(title, shortTitle)
            candidates.forEach { candidate ->
                val tapModifier = if (onTitleTap == null) {
                    // Without a handler the title is plain text: no cursor change, no gesture, no
                    // chevron.
                    Modifier
                } else {
                    // The hand cursor, the tap gesture and the accessibility action all call the
                    // same onTitleTap, so pointer and assistive users get the same jump.
                    Modifier
                        .handCursor()
                        .pointerInput(Unit) { detectTapGestures(onTap = { onTitleTap() }) }
                        .a11yActions("Jump To Month" to onTitleTap)
                }
                // Each candidate becomes a separate measurable in slot 3, and HeaderRows measures
                // only one of them, so unchosen rows are never placed.
                Row(
                    modifier = tapModifier,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill = false lets the text shrink and ellipsize when room is
                    // short, while the chevron after it keeps its size.
                    Text(
                        text = candidate,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .a11yHeading(),
                        color = c.text,
                        fontSize = when {
                            // Sizes are chosen in order: largeTitle wins over narrow, so a large
                            // narrow title still uses 48sp.
                            largeTitle -> LargeTitleSize
                            narrow -> 38.sp
                            else -> 36.sp
                        },
                        fontWeight = FontWeight.Bold,
                        fontFamily = headerFont,
                        lineHeight = when {
                            largeTitle -> LargeTitleSize
                            narrow -> 38.sp
                            else -> 36.sp
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The chevron only signals that the title is tappable, so it is hidden from
                    // accessibility and shown only with a handler.
                    if (onTitleTap != null) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .size(20.dp),
                            tint = c.accent,
                        )
                    }
                }
            }
        },
        before = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(11.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Extra controls passed by the caller sit left of TODAY, spaced 11dp like the
                // policy's gap.
                beforeToday?.invoke()
                // When narrow, the today chip sits beside the eyebrow instead.
                if (!narrow) {
                    // TODAY is filled only while the view is away from today, which makes the way
                    // back stand out.
                    HeaderTextButton(
                        label = "TODAY",
                        a11y = "Go To Today",
                        filled = !showingToday,
                        onClick = onToday,
                    )
                }
            }
        },
        switch = {
            PointerCalendarViewSwitch(state)
        },
        after = {
            if (!dayRailAffordable) {
                // No day rail, so nothing to toggle.
            } else if (!showRailToggle) {
                // Keeps the toggle's footprint so the controls stay in place.
                Spacer(Modifier.size(33.dp))
            } else {
                // The label names what the next tap will do, not the current state.
                val showLabel = "Show Day Panel"
                val hideLabel = "Hide Day Panel"
                val labelText = if (state.dayRailHidden) showLabel else hideLabel
                // Keyed on state so the toggle lambda is rebuilt only when a different
                // CalendarState arrives, not on every recomposition.
                val tapRail = remember(state) {
                    { state.dayRailHidden = !state.dayRailHidden }
                }
                SquareButton(label = labelText, onClick = tapRail) {
                    // Panel icon: an outlined rounded square with a divider at two thirds of its
                    // width; at 32px wide the line sits near x = 21.1px.
                    Canvas(Modifier.size(16.dp)) {
                        val sw = 1.6.dp.toPx()
                        drawRoundRect(
                            color = c.muted,
                            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                            style = Stroke(sw),
                        )
                        val x = size.width * 0.66f
                        drawLine(c.muted, Offset(x, 0f), Offset(x, size.height), sw)
                    }
                }
            }
        },
    )
}

/**
 * Lays the header regions out on one line when allowed and the title fits;
 * otherwise the switch gets its own centred row above the controls.
 */
@Composable
private fun HeaderRows(
    modifier: Modifier,
    oneLineAllowed: Boolean,
    largeTitle: Boolean,
    prev: @Composable () -> Unit,
    next: @Composable () -> Unit,
    eyebrow: @Composable () -> Unit,
    titles: @Composable () -> Unit,
    before: @Composable () -> Unit,
    switch: @Composable () -> Unit,
    after: @Composable () -> Unit,
) {
    // The policy captures oneLineAllowed and largeTitle, so it is recreated when either changes.
    val policy = remember(oneLineAllowed, largeTitle) {
      object : MultiContentMeasurePolicy {
        /**
         * Every slot except after must emit at least one layout node, because first() is called on
         * them; after may be empty.
         */
        override fun MeasureScope.measure(
            slots: List<List<Measurable>>,
            constraints: Constraints,
        ): MeasureResult {
            // Slot order follows `contents` below.
            val prevM = slots[0]
            val nextM = slots[1]
            val eyebrowM = slots[2]
            val titleMs = slots[3]
            val beforeM = slots[4]
            val switchM = slots[5]
            val afterM = slots[6]
            // Spacing in pixels: gap separates controls, titleInset shifts the one-line title off
            // the arrows, lineGap separates the switch row from the controls row.
            val gap = 11.dp.roundToPx()
            val titleInset = 2.dp.roundToPx()
            val lineGap = 12.dp.roundToPx()
            val width = constraints.maxWidth
            // Children are measured with no minimum size so they keep their natural size inside
            // the full-width header.
            val loose = constraints.copy(minWidth = 0, minHeight = 0)

            // First title candidate whose natural width fits the room, else the last one.
            fun title(room: Int): Placeable {
                // Candidates are tried in order: with a 300px title, a 180px short title and 200px
                // of room, the short one is chosen. With 100px of room none fits, so the last is
                // measured at 100px wide and its Text ellipsizes.
                val chosen = titleMs.firstOrNull { it.maxIntrinsicWidth(Int.MAX_VALUE) <= room }
                    ?: titleMs.last()
                return chosen.measure(loose.copy(maxWidth = room.coerceAtLeast(0)))
            }

            // Same test as title(), used to decide between the one-line and two-row layouts before
            // anything is placed.
            fun fits(room: Int): Boolean = titleMs.any {
                it.maxIntrinsicWidth(Int.MAX_VALUE) <= room
            }

            // Only the first measurable of each slot is measured; any further nodes in a slot are
            // ignored.
            val prevP = prevM.first().measure(loose)
            val nextP = nextM.first().measure(loose)
            val eyebrowP = eyebrowM.first().measure(loose)
            val beforeP = beforeM.first().measure(loose)
            val afterP = afterM.firstOrNull()?.measure(loose)
            // Both widths include their trailing gap, so the room sum below needs no extra terms
            // for them.
            val afterW = afterP?.let { it.width + gap } ?: 0
            val arrowsW = prevP.width + gap + nextP.width + gap
            // The switch's intrinsic width is read without measuring it, because a measurable may
            // be measured only once and the two-row branch measures it at a fixed width.
            val switchNaturalW = switchM.first().maxIntrinsicWidth(Int.MAX_VALUE)
            // For example, width 1200, arrows 33+11+33+11, inset 2, gap 11, before 70, gap 11,
            // switch 300 and after 33+11 give 674px of title room.
            val oneLineRoom = width - arrowsW - titleInset - gap - beforeP.width - gap -
                switchNaturalW - afterW

            // One line only when the window allows it and at least one candidate fits; otherwise
            // the two-row branch runs.
            return if (oneLineAllowed && fits(oneLineRoom)) {
                val switchNatural = switchM.first().measure(loose)
                val titleP = title(oneLineRoom)
                // A large title drops the eyebrow from the block.
                val eyebrowH = if (largeTitle) 0 else eyebrowP.height
                val blockH = eyebrowH + titleP.height
                // The row is as tall as its tallest part, and everything is centred vertically
                // within it.
                val height = maxOf(
                    blockH,
                    prevP.height,
                    beforeP.height,
                    switchNatural.height,
                    afterP?.height ?: 0,
                )

                layout(width, height) {
                    fun centred(h: Int) = (height - h) / 2

                    // The left cluster is placed left to right: prev at x 0, then next, then the
                    // title block after arrowsW plus the inset.
                    prevP.place(0, centred(prevP.height))
                    nextP.place(prevP.width + gap, centred(nextP.height))
                    val tx = arrowsW + titleInset
                    if (!largeTitle) {
                        eyebrowP.place(tx, centred(blockH))
                    }
                    titleP.place(tx, centred(blockH) + eyebrowH)

                    // The right cluster is placed right to left from the edge: after, then switch,
                    // then before, with gap between each.
                    var x = width
                    if (afterP != null) {
                        x -= afterP.width
                        afterP.place(x, centred(afterP.height))
                        x -= gap
                    }
                    x -= switchNatural.width
                    switchNatural.place(x, centred(switchNatural.height))
                    x -= gap
                    x -= beforeP.width
                    beforeP.place(x, centred(beforeP.height))
                }
            } else {
                // The switch spans most of the pane, padding included, on its own row.
                val paneWidth = width + 2 * HeaderSidePadding.roundToPx()
                val switchW = (paneWidth * 0.9f - 2 * 16.dp.toPx()).toInt().coerceIn(0, width)
                val switchP = switchM.first().measure(Constraints.fixedWidth(switchW))
                // The controls row holds only before and after; the switch has moved to the top
                // row.
                val controlsW = beforeP.width + afterW
                val arrowGap = NarrowArrowGap.roundToPx()
                // Title room leaves space for the controls, one gap, both arrows and an arrow gap
                // on each side of the title; title() clamps a negative room to 0.
                val titleRoom = width - controlsW - gap - prevP.width - nextP.width - 2 * arrowGap
                val titleP = title(titleRoom)
                // The block is as wide as the wider of eyebrow and title, so both can be centred
                // inside it.
                val blockW = maxOf(titleP.width, eyebrowP.width)
                val blockH = eyebrowP.height + titleP.height
                val groupW = prevP.width + arrowGap + blockW + arrowGap + nextP.width
                // Centred arrows-and-title group, kept clear of the controls on the right.
                val groupX = ((width - groupW) / 2)
                    .coerceAtMost(width - controlsW - gap - groupW)
                    .coerceAtLeast(0)
                // The controls line height leaves out the switch, which has its own row above.
                val lineH = maxOf(
                    blockH,
                    prevP.height,
                    beforeP.height,
                    afterP?.height ?: 0,
                )
                // The controls row starts below the switch plus lineGap.
                val top = switchP.height + lineGap

                layout(width, top + lineH) {
                    // Vertical centring is within the controls row, offset by top.
                    fun centred(h: Int) = top + (lineH - h) / 2

                    // The switch is centred horizontally on the top row.
                    switchP.place((width - switchP.width) / 2, 0)
                    // bx is the title block's left edge, just right of prev and its arrow gap.
                    val bx = groupX + prevP.width + arrowGap
                    val titleY = centred(blockH) + eyebrowP.height

                    // Arrows line up with the title, not with the whole block.
                    fun besideTitle(h: Int) = titleY + (titleP.height - h) / 2

                    // Eyebrow and title are each centred horizontally within the block width.
                    eyebrowP.place(bx + (blockW - eyebrowP.width) / 2, centred(blockH))
                    titleP.place(bx + (blockW - titleP.width) / 2, titleY)
                    prevP.place(groupX, besideTitle(prevP.height))
                    nextP.place(bx + blockW + arrowGap, besideTitle(nextP.height))

                    // Right-aligned controls, placed the same way as the one-line branch but
                    // without the switch.
                    var x = width
                    if (afterP != null) {
                        x -= afterP.width
                        afterP.place(x, centred(afterP.height))
                        x -= gap
                    }
                    x -= beforeP.width
                    beforeP.place(x, centred(beforeP.height))
                }
            }
        }
    }
    }

    // The order of contents sets the slot indices read in measure, so reordering this list breaks
    // the layout.
    Layout(
        contents = listOf(prev, next, eyebrow, titles, before, switch, after),
        modifier = modifier,
        measurePolicy = policy,
    )
}

/**
 * Fixed 33dp square; the clip makes the click feedback follow the 9dp rounded border, and content
 * is centred.
 */
@Composable
private fun SquareButton(label: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalCalendarColors.current
    Box(
        modifier = Modifier
            .size(33.dp)
            .clip(RoundedCornerShape(9.dp))
            .border(1.dp, colors.border, RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .a11yLabel(label, Role.Button),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Chevron drawn inside a [SquareButton].
 */
@Composable
private fun SquareArrow(isLeft: Boolean, label: String, onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    SquareButton(label = label, onClick = onClick) {
        // A 7×12dp chevron; the left arrow runs from top-right to mid-left to bottom-right, and
        // the right arrow mirrors it.
        Canvas(Modifier.size(7.dp, 12.dp)) {
            val w = size.width
            val h = size.height
            val p = Path()
            if (isLeft) {
                p.moveTo(w, 0f); p.lineTo(0f, h / 2f); p.lineTo(w, h)
            } else {
                p.moveTo(0f, 0f); p.lineTo(w, h / 2f); p.lineTo(0f, h)
            }
            // Round caps and joins soften the open chevron's stroke ends and point.
            drawPath(
                p,
                colors.muted,
                style = Stroke(
                    width = 1.8.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }
    }
}

/**
 * Grouped zoom-out, fit and zoom-in segments.
 */
@Composable
fun PointerZoomControl(
    canZoomOut: Boolean,
    canZoomIn: Boolean,
    onZoomOut: () -> Unit,
    onFit: () -> Unit,
    onZoomIn: () -> Unit,
) {
    // Three segments share one bordered, rounded track with 1dp between them.
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    // Local helper so every segment shares the colours and font read above.
    @Composable
    fun Segment(
        text: String,
        a11y: String,
        enabled: Boolean,
        wide: Boolean,
        onClick: () -> Unit,
    ) {
        // A disabled segment is dimmed to 35% alpha, and clickable also gets enabled = false, so
        // it ignores taps.
        val tint = if (enabled) colors.muted else colors.muted.copy(alpha = 0.35f)
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(enabled = enabled, onClick = onClick)
                .a11yLabel(a11y, Role.Button)
                .then(
                    if (wide) {
                        // A wide segment fits its text with 10dp side padding; narrow segments are
                        // fixed at 27×26dp.
                        Modifier
                            .height(26.dp)
                            .padding(horizontal = 10.dp)
                    } else {
                        Modifier.size(width = 27.dp, height = 26.dp)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                color = tint,
                fontSize = if (wide) 10.sp else 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = inter,
                letterSpacing = if (wide) 0.8.sp else 0.sp,
            )
        }
    }

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(colors.surface2)
            .border(1.dp, colors.border, RoundedCornerShape(9.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Segment("\u2212", "Zoom Out", canZoomOut, false, onZoomOut)
        // Fit has no limit, so it is always enabled, while zoom out and in follow the caller's
        // canZoomOut and canZoomIn.
        Segment("FIT", "Fit Whole Day", true, true, onFit)
        Segment("+", "Zoom In", canZoomIn, false, onZoomIn)
    }
}

/**
 * Filled uses an accent background and border with surface-coloured text; unfilled is transparent
 * with the normal border and muted text.
 */
@Composable
private fun HeaderTextButton(label: String, a11y: String, filled: Boolean, onClick: () -> Unit) {
    val c = LocalCalendarColors.current
    val shape = RoundedCornerShape(9.dp)
    Box(
        Modifier
            .clip(shape)
            .background(if (filled) c.accent else Color.Transparent)
            .border(1.dp, if (filled) c.accent else c.border, shape)
            .clickable(onClick = onClick)
            .a11yLabel(a11y, Role.Button)
            .padding(horizontal = 15.dp, vertical = 9.dp),
    ) {
        Text(
            label,
            color = if (filled) c.surface else c.muted,
            fontSize = 11.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 0.6.sp,
        )
    }
}
