package com.ralrazo.help

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.brand.BrandColors
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalMonoFontFamily
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.components.inputs.SegmentedPillSize
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtMost
import org.jetbrains.compose.resources.painterResource

private val AnnotationScrim = BrandColors.Light.ink.copy(alpha = 0.45f)
private val LabelWidth = 240.dp

private val LabelGap = 14.dp

private val ScreenMargin = 10.dp

private val OutlineStroke = 2.dp

// Parts that belong to the screen rather than a card.
private val ScreenParts = setOf("upcoming-past", "filters")

/**
 * Paints the Annotate view over everything: the scrim and the outlines,
 * the open label or the ghost labels of what could appear, and the
 * bottom bar.
 */
@Composable
fun BoxScope.AnnotationOverlay(
    help: HelpModeState,
    annotations: ScreenAnnotations,
    origin: Offset,
) {
    val state = help.annotation
    val colors = LocalCalendarColors.current
    val density = LocalDensity.current

    // Reading the version recomposes the overlay whenever the parts change.
    state.parts.version

    // Top of the bar, captured from its actual layout; the open label is
    // placed above it.
    val barTop = remember { mutableFloatStateOf(Float.MAX_VALUE) }

    val outlined = outlinedParts(state, annotations)

    // The pointer-input scope captures one lambda for its whole life, so
    // this resolves the latest map at tap time.
    val currentOutlined by rememberUpdatedState(outlined)

    // Ghost entries are built only in the Could Appear view, so the panel below is hidden
    // otherwise.
    val couldAppear = if (state.view == AnnotationView.CouldAppear) {
        annotations.couldAppear(state.parts.shows(state.focus))
    } else emptyList()

    val slop = LocalViewConfiguration.current.touchSlop
    // Each outline grows by 4dp on every side for hit testing only, so at density 2 a 100px-wide
    // part accepts taps across 116px.
    val inflate = with(density) { 4.dp.toPx() }

    Box(
        modifier = Modifier
            .matchParentSize()
            .pointerInput(state, annotations) {
                // A tap on an outlined part toggles its label; a pointer
                // that moves past the touch slop is not a tap.
                awaitEachGesture {
                    // The overlay still receives the down even when a child has already consumed
                    // it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // A cancelled gesture returns null and leaves the open label unchanged.
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    // A drift of exactly the slop still counts as a tap; only a greater distance
                    // drops the gesture.
                    if ((up.position - down.position).getDistance() > slop) return@awaitEachGesture
                    // Outlines are in screen space, the tap in the overlay's.
                    val tap = up.position + origin
                    // Where inflated outlines overlap, the first matching entry in the map wins.
                    val hit = currentOutlined.entries
                        .firstOrNull { (_, part) -> part.inflate(inflate).contains(tap) }
                        ?.key
                    // Tapping the open part closes it, and tapping outside every outline closes
                    // whatever is open, since the hit is then null.
                    state.openPart = if (hit == state.openPart) null else hit
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The scrim and the outlines.
        Canvas(Modifier.matchParentSize()) {
            // The scrim is painted first so the outlines sit on top of it.
            drawRect(AnnotationScrim)
            val stroke = Stroke(OutlineStroke.toPx())
            outlined.values.forEach { part ->
                val local = part.translate(-origin)
                drawRect(Color.White, topLeft = local.topLeft, size = local.size, style = stroke)
            }
        }

        // One label at a time on screen: the open one.
        if (state.view == AnnotationView.OnScreen) {
            state.openPart?.let { part ->
                val label = annotations.labels[part]
                val target = outlined[part]
                if (label != null && target != null) {
                    // The gutter label is never placed against the focused card.
                    val card = if (part != "gutter" && state.focus != null) {
                        state.parts[PartKey(state.focus, "card")]
                    } else null
                    // Outlines are in screen space; the overlay's own space
                    // starts at the slot's origin.
                    val targetLocal = target.translate(-origin)
                    val cardLocal = card
                        ?.takeIf { outlinedOwner(state, part) == state.focus }
                        ?.translate(-origin)
                    // Bar top in the overlay's space, for example 1800 in root minus an origin of
                    // 200 gives 1600. Before the bar is first laid out it stays near
                    // Float.MAX_VALUE.
                    val offsetY = barTop.floatValue - origin.y
                    PlacedLabel(targetLocal, cardLocal, offsetY, colors) {
                        AnnotationLabelItem(label, colors, help)
                    }
                }
            }
        } else {
            // Could Appear: ghost labels anchored where the content would
            // stand.
            couldAppear
                .withIndex()
                .groupBy { it.value.beside to it.value.before }
                .forEach { (side, indexed) ->
                    val anchor = side.first
                        .firstNotNullOfOrNull { state.parts[PartKey(state.focus, it)] }
                    // A group whose candidate parts are all unmeasured draws no ghost. The first
                    // measured part in its list is the anchor.
                    if (anchor != null) {
                        // The letter is the entry's own in the whole panel,
                        // never a count within this anchor group.
                        val ids = indexed.map { letterFor(it.index) }
                        Ghost(ids, anchor.translate(-origin), side.second, colors)
                    }
                }
        }

        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The panel stacks directly above the bar at the bottom.
            if (couldAppear.isNotEmpty()) CouldAppearPanel(couldAppear, colors)
            AnnotationBar(
                view = state.view,
                onView = remember(state) { { v: AnnotationView -> state.view = v } },
                onDone = remember(help) { { help.leave() } },
                colors = colors,
                modifier = Modifier.onGloballyPositioned { coordinates ->
                    barTop.floatValue = coordinates.positionInRoot().y
                },
            )
        }
    }
}

// Screen rects of the labeled parts, keyed by part id; empty while nothing is focused.
private fun outlinedParts(
    state: AnnotationState,
    annotations: ScreenAnnotations,
): Map<String, Rect> {
    if (state.focus == null) return emptyMap()
    return annotations.labels.keys.mapNotNull { label ->
        state.parts[PartKey(outlinedOwner(state, label), label)]?.let { label to it }
    }.toMap()
}

// The gutter belongs to the focused day, screen-wide parts to no owner, and
// every other part to the focused item.
private fun outlinedOwner(state: AnnotationState, label: String): Any? =
    when {
        label == "gutter" -> state.focusDay
        label in ScreenParts -> null
        else -> state.focus
    }

// Rects left clear of the dim: the focused card, plus the outlined gutter and
// screen-wide parts unless the view is CouldAppear.
private fun holes(
    state: AnnotationState,
    annotations: ScreenAnnotations,
): List<Rect> {
    val focus = state.focus ?: return emptyList()
    val card = listOfNotNull(state.parts[PartKey(focus, "card")])
    return if (state.view == AnnotationView.CouldAppear) {
        card
    } else {
        card + outlinedParts(state, annotations).filterKeys { it == "gutter" || it in ScreenParts }.values
    }
}

// Measures the label at a fixed width, places it next to its part and records
// the placement in the holder so the guide drawn behind it can follow.
@Composable
private fun PlacedLabel(
    part: Rect,
    card: Rect?,
    bottomLimit: Float,
    colors: CalendarColors,
    content: @Composable () -> Unit,
) {
    val holder = remember { PlacedHolder() }
    val accent = colors.accent
    Layout(
        modifier =
            Modifier
                .fillMaxSize()
                .drawBehind(placedLabelDraw(holder, part, accent)),
        content = content,
        measurePolicy =
            remember(holder, part, card, bottomLimit) {
                MeasurePolicy { measurables, constraints ->
                    val width = LabelWidth.roundToPx().coerceAtMost(constraints.maxWidth - 2 * ScreenMargin.roundToPx())
                    val placeable =
                        measurables.first().measure(Constraints(minWidth = width, maxWidth = width))
                    val size = Size(placeable.width.toFloat(), placeable.height.toFloat())
                    val placement =
                        placeLabel(part, card, size, constraints.maxWidth.toFloat(), bottomLimit - LabelGap.toPx(), LabelGap.toPx(), ScreenMargin.toPx())
                    // The guide drawn behind reads these values, and drawing follows layout, so it
                    // uses this pass's placement.
                    holder.placement = placement
                    holder.height = placeable.height.toFloat()
                    // The layout takes the whole available area so the guide can be drawn anywhere
                    // around the label.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(placement.topLeft.x.roundToInt(), placement.topLeft.y.roundToInt())
                    }
                }
            },
    )
}

/**
 * The card for one annotation: its text, one icon row per line, an optional
 * note, and a "Help Page ›" link that calls [onHelpPage].
 */
@Composable
private fun AnnotationLabelCard(
    label: AnnotationLabel,
    colors: CalendarColors,
    onHelpPage: () -> Unit,
) {
    // Fonts come from composition locals, so the card follows whatever families the surrounding
    // theme provides.
    val body = LocalBodyFontFamily.current
    val mono = LocalMonoFontFamily.current
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(12.dp))
            // Consume taps on the card itself.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label.text.inlineMarkdown(colors, mono),
            color = colors.text,
            fontSize = 13.5.sp,
            fontFamily = body,
            lineHeight = 19.sp,
        )
        // An empty lines list adds no rows; the card then shows only the text, any note, and the
        // link.
        for (line in label.lines) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so a null description keeps screen readers from
                // announcing anything beyond the line's own text.
                Icon(
                    painter = painterResource(line.icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.accent,
                )
                Text(
                    text = line.text,
                    modifier = Modifier.padding(start = 8.dp),
                    color = colors.text,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
        // With no note, nothing is emitted, so the column adds no extra 4dp gap.
        label.note?.let {
            Text(
                text = it,
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = body,
                lineHeight = 16.sp,
            )
        }
        // Padding comes after clickable, so the 2dp band counts as part of the tap target. The
        // Button role lets accessibility services announce this plain Text as a button.
        Text(
            text = "Help Page ›",
            modifier = Modifier
                .clickable(onClick = onHelpPage)
                .semantics { role = Role.Button }
                .padding(vertical = 2.dp),
            color = colors.accent,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = body,
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Ghost — the small dashed letter cluster placed beside the anchor
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun Ghost(
    letters: List<String>,
    anchor: Rect,
    before: Boolean,
    colors: CalendarColors,
) {
    val body = LocalBodyFontFamily.current
    Box(
        Modifier
            // Positions the ghost beside the anchor, on the side given by `before`, centred vertically.
            .layout { measurable, constraints ->
                val sx = anchor.center.x
                val sy = anchor.center.y
                // The reported size equals the measured content, so the offset moves the ghost
                // without changing its footprint.
                val p = measurable.measure(constraints)
                val qw = p.width.toFloat()
                val x = if (before) anchor.left - 6.dp.toPx() - qw else anchor.right + 6.dp.toPx()
                // Centres the ghost vertically on the anchor's centre: with centre y 50 and 18px
                // height it lands at y 41. The half height uses integer division, and
                // placeRelative mirrors x in right-to-left layouts.
                layout(p.width, p.height) { p.placeRelative(x.toInt(), (sy - p.height / 2).toInt()) }
            }
            .height(18.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colors.bg)
            .dashedBorder(colors.accent)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty list leaves only the padded, bordered pill.
            letters.forEach { ch -> Letter(ch, colors, body) }
        }
    }
}

// Small circular badge showing a single letter on the accent colour.
@Composable
private fun Letter(letter: String, colors: CalendarColors, body: FontFamily) {
    // Clip comes before background so the fill is circular.
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // Line height matches the font size so the glyph centres inside the 14dp circle.
        Text(letter, color = colors.bg, fontSize = 8.5.sp, fontWeight = FontWeight.Bold,
            fontFamily = body, lineHeight = 8.5.sp)
    }
}

/** Draws a dashed rounded outline in [color] behind the content. */
private fun Modifier.dashedBorder(color: Color): Modifier = drawBehind {
    // Stroke width and dash lengths are raw pixels, not dp, so they do not scale with density.
    // Each dash is 6px on and 5px off, and the round caps lengthen each dash slightly.
    val stroke = Stroke(0.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)), cap = StrokeCap.Round)
    val r = 12f.dp.toPx()
    val inset = 2.dp.toPx()
    // Inset on every side keeps the stroke inside the bounds. At density 2, a 100px width gives a
    // 92px rectangle.
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - 2 * inset, size.height - 2 * inset),
        cornerRadius = CornerRadius(r, r),
        style = stroke,
    )
}

// items that could appear, each with a sample, where it would sit and what it is
@Composable
private fun CouldAppearPanel(items: List<CouldAppear>, colors: CalendarColors) {
    val body = LocalBodyFontFamily.current
    // The first padding is the outer margin and the last is inner spacing inside the border. Clip
    // comes before background so the fill follows the 16dp rounded corners.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface)
            .border(1.5.dp, colors.accent, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            "NOT ON SCREEN NOW \u00B7 WHERE IT WOULD BE",
            color = colors.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
            fontFamily = body, letterSpacing = 0.12.em,
            modifier = Modifier.padding(bottom = 4.dp)
        )
        // A divider is drawn only before the second and later items, so none sits above the first.
        // An empty list shows just the header.
        items.forEachIndexed { index, item ->
            if (index > 0) Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.divider)
            )
            Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                Letter(letterFor(index), colors, body)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The interface is sealed, so this when has no else branch, and a new
                        // sample type fails to compile until it gets its own branch here.
                        when (val s = item.sample) {
                            is CouldAppearSample.Chip -> Text(
                                s.text,
                                color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                fontFamily = body, letterSpacing = 0.5.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(colors.danger)
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            )

                            is CouldAppearSample.Words -> Text(
                                s.text,
                                color = colors.text, fontSize = 12.5.sp,
                                fontWeight = FontWeight.Bold, fontFamily = body
                            )
                        }
                        // The leading space separates the place from the sample, since both sit in
                        // one Row.
                        Text(
                            " ${item.where}", color = colors.muted,
                            fontSize = 12.5.sp, fontFamily = body,
                        )
                    }
                    Text(
                        item.what,
                        color = colors.text, fontSize = 12.5.sp,
                        fontFamily = body, lineHeight = 17.sp
                    )
                }
            }
        }
    }
}

/**
 * The letter wraps every 26 items, so index 26 shows A again and 27 shows B, and a badge can
 * repeat in long lists. Indexes here come from forEachIndexed, so they are never negative.
 */
private fun letterFor(index: Int): String =
    "${('A' + index % 26)}"

// Bottom bar of the annotation overlay: a view toggle with a "Done" button,
// followed by a hint line for the selected view.
@Composable
private fun AnnotationBar(
    view: AnnotationView,
    onView: (AnnotationView) -> Unit,
    onDone: () -> Unit,
    colors: CalendarColors,
    modifier: Modifier,
) {
    val body = LocalBodyFontFamily.current
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.surface)
                .drawBehind {
                    // This is a 1-pixel hairline (1f is in pixels, not dp) along the top edge. It
                    // sits before navigationBarsPadding, so it spans the bar's full size above the
                    // surface fill.
                    drawLine(
                        color = colors.border,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1f,
                    )
                }.navigationBarsPadding()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The option order must match the declaration order of AnnotationView, because the
            // selected index is its ordinal and a tap maps back through entries[it]. Reordering
            // either side swaps the labels, and a label with no matching entry would throw on tap.
            SegmentedPill(
                options = listOf("On Screen", "Could Appear"),
                selectedIndex = view.ordinal,
                onSelectionChange = { onView(AnnotationView.entries[it]) },
                size = SegmentedPillSize.Compact,
                modifier = Modifier.weight(1f),
            )
            // clip comes before background and clickable so the fill and the ripple both get
            // rounded corners. The horizontal padding is last, so it pads the label inside the
            // 76dp minimum width.
            Box(
                modifier =
                    Modifier
                        .padding(start = 10.dp)
                        .height(42.dp)
                        .widthIn(min = 76.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.accent)
                        .clickable(onClick = onDone)
                        .semantics {
                            role = Role.Button
                            contentDescription = "Done"
                        }.padding(horizontal = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Done",
                    color = colors.bg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = body,
                )
            }
        }
        // Every view other than OnScreen shows the second hint.
        Text(
            text =
                if (view == AnnotationView.OnScreen) {
                    "Tap a dotted part to see what it is."
                } else {
                    "Parts a card can have that aren't on screen now."
                },
            modifier = Modifier.padding(top = 6.dp),
            color = colors.muted,
            fontSize = 11.5.sp,
            fontFamily = body,
        )
    }
}

/** Dims the whole screen and cuts a hole for each annotated part of the interface. */
private fun DrawScope.drawScrimAndHoles(
    state: AnnotationState,
    annotations: ScreenAnnotations,
    /** The boundaries of the outlined windows, by host id. */
    outlined: Map<String, Rect>,
    /** The overlay's origin, so window coordinates become draw coordinates. */
    origin: Offset,
    colors: CalendarColors,
) {
    // Hole bounds are in window coordinates, and subtracting the overlay origin maps them into
    // this scope; a hole at (100, 300) with origin (0, 80) is drawn at (100, 220).
    val holes = holes(state, annotations).map { it.translate(-origin) }

    // One rounded hole for every annotated control.
    val cutouts = Path().apply {
        // EvenOdd makes the full-screen rectangle plus each hole fill only where they do not
        // overlap, so every hole comes out transparent inside the scrim.
        fillType = PathFillType.EvenOdd
        addRect(Rect(Offset.Zero, this@drawScrimAndHoles.size))
        for (hole in holes) {
            addRoundRect(
                RoundRect(hole.inflate(3.dp.toPx()), CornerRadius(10.dp.toPx())),
            )
        }
    }
    drawPath(cutouts, AnnotationScrim)

    // Outlines are drawn only in the on-screen view.
    if (state.view != AnnotationView.OnScreen) return
    val stroke = OutlineStroke.toPx()
    val dash = PathEffect.dashPathEffect(
        floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
        phase = 0f,
    )
    // Every outlined window, boundaries translated into draw coordinates.
    for ((hostId, bounds) in outlined) {
        // Growing by the stroke width plus 1dp keeps the centred stroke just outside the window;
        // with a 2dp stroke each side grows 3dp.
        val rect = bounds.translate(-origin).inflate(stroke + 1.dp.toPx())
        // The open part gets a solid outline, the others a dashed one.
        val open = hostId == state.openPart
        drawRoundRect(
            color = colors.accent,
            topLeft = rect.topLeft,
            size = rect.size,
            cornerRadius = CornerRadius(5.dp.toPx()),
            style = Stroke(
                width = stroke,
                pathEffect = if (open) null else dash,
            ),
        )
    }
}

@Composable
private fun AnnotationLabelItem(
    label: AnnotationLabel,
    colors: CalendarColors,
    help: HelpModeState,
) {
    AnnotationLabelCard(label, colors, onHelpPage = { help.open(label.helpTopic) })
}

/** Switches the annotation view and closes any open part. */
private fun selectAnnotationView(state: AnnotationState, view: AnnotationView) {
    state.view = view
    // Switching views always closes the open part, so nothing stays open across views.
    state.openPart = null
}

/** Records the bar's top edge in window coordinates. */
private fun recordBarTop(barTop: MutableFloatState, coordinates: LayoutCoordinates) {
    barTop.floatValue = coordinates.boundsInWindow().top
}

// Draw, placement and measure lambdas for the placed label connector, the ghost
// letters, the dashed border and the annotation bar divider.

// Draws the connector line from the label card to the annotated part, ending in a dot.
private fun placedLabelDraw(
    holder: PlacedHolder, part: Rect, accent: Color
): DrawScope.() -> Unit = draw@{
    val placement = holder.placement ?: return@draw
    // The card is LabelWidth wide but never wider than the canvas minus ScreenMargin on each side.
    val width = min(LabelWidth.toPx(), size.width - 2 * ScreenMargin.toPx())
    val leftBound = placement.topLeft.x + 16.dp.toPx()
    val rightBound = placement.topLeft.x + width - 16.dp.toPx()
    // The line leaves the card at least 16dp inside either card edge, under the part's centre
    // where possible.
    val anchorX = part.center.x.coerceIn(leftBound, rightBound)
    // A card below the part connects from its top edge; a card above connects from its bottom
    // edge.
    val boxY = if (placement.below) placement.topLeft.y
    else placement.topLeft.y + holder.height
    // The dot stays 4dp inside the part's left and right edges, even when the card is offset.
    val tipX = anchorX.coerceIn(part.left + 4.dp.toPx(), part.right - 4.dp.toPx())
    // The dot sits 3dp off the part edge that faces the card.
    val tipY = if (placement.below) part.bottom + 3.dp.toPx()
    else part.top - 3.dp.toPx()
    val rootY = boxY
    val from = Offset(anchorX, rootY)
    val to = Offset(tipX, tipY)
    drawLine(
        color = accent, start = from, end = to,
        strokeWidth = 1.5.dp.toPx())
    drawCircle(color = accent, radius = 2.6.dp.toPx(), center = to)
}

/**
 * Centres the ghost vertically on the anchor; e.g. centre 200px, height 50px gives y 175.
 */
private fun ghostPlace(
    placeable: Placeable, x: Int, anchor: Rect
): Placeable.PlacementScope.() -> Unit = {
    placeable.place(
        x, (anchor.center.y - placeable.height / 2f).roundToInt())
}

private fun ghostMeasure(
    anchor: Rect, before: Boolean
): MeasureScope.(Measurable, Constraints) -> MeasureResult = { measurable, incoming ->
    val placeable = measurable.measure(incoming.copy(minWidth = 0, minHeight = 0))
    val x = if (before) {
        // Right edge 6dp left of the anchor; e.g. left 100px, 6dp = 18px, width 40px gives x 42.
        anchor.left.roundToInt() - 6.dp.roundToPx() - placeable.width
    } else {
        anchor.right.roundToInt() + 6.dp.roundToPx()
    }
    layout(placeable.width, placeable.height) {
        ghostPlace(
            placeable = placeable, x = x, anchor = anchor)(this)
    }
}

/**
 * Inset by half the stroke width so the outer half of the stroke is not cut off at the bounds.
 */
private fun dashedBorder(color: Color): DrawScope.() -> Unit = {
    val outer = 1.5.dp.toPx()
    drawRoundRect(
        color = color,
        topLeft = Offset(outer / 2, outer / 2),
        size = Size(size.width - outer, size.height - outer),
        cornerRadius = CornerRadius(6.dp.toPx()),
        style = Stroke(
            width = outer,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))
        )
    )
}

/**
 * A single 1dp line along the top edge only.
 */
private fun annotationBarBorder(colors: CalendarColors): DrawScope.() -> Unit = {
    drawLine(
        color = colors.border,
        start = Offset.Zero,
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx()
    )
}
