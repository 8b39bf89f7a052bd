package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.colourForTheme
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.example.cal.SelectorRef
import com.ralrazo.CalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.data.LoopLink
import com.ralrazo.data.RuleLoopFinder
import com.ralrazo.data.describeRule
import com.ralrazo.help.helpTopic
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourLightDark
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.models.colourForTheme
import androidx.compose.foundation.border
import com.ralrazo.ui.components.KindChip
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.screens.TagChip
import com.ralrazo.ui.screens.base_event.eventKindLabel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalTime
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import obnotor.composeapp.generated.resources.repeat
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

private val ChainGutter = 30.dp
private val LinkIndent = 30.dp

/**
 * The rule-loop sheet: a bottom sheet titled from the loop, hosting [RuleLoopSheetContent].
 */
@Composable
fun RuleLoopSheet(
    loop: RuleLoop,
    ruleToNL: (String, LocalDate) -> String,
    onClose: () -> Unit,
    /**
     * Null when the sheet is read-only; no change action is offered then.
     */
    onChangeRule: (() -> Unit)?,
    /**
     * Which surface opened the sheet; it drives the copy and the help conditions.
     */
    moment: LoopMoment = LoopMoment.Saving,
) {
    // The title pair is joined with no separator, so any space between the lead and the accent
    // word must come from the lead itself.
    val (lead, accentWord) = RuleLoopCopy.title(loop)
    // This tag matches the frame's helpTopic below.
    AppBottomSheet(onClose, lead + accentWord, "screen.rule-loop") {
        RuleLoopSheetContent(loop, ruleToNL, onClose, onChangeRule, moment)
    }
}

/**
 * The body of the rule-loop sheet, laid out through the shared [RuleSheetFrame] chrome.
 */
@Composable
fun RuleLoopSheetContent(
    loop: RuleLoop,
    ruleToNL: (String, LocalDate) -> String,
    onClose: () -> Unit,
    onChangeRule: (() -> Unit)?,
    moment: LoopMoment = LoopMoment.Saving,
) {
    RuleSheetFrame(
        eyebrow = RuleLoopCopy.eyebrow(loop, moment),
        title = RuleLoopCopy.title(loop),
        explainer = RuleLoopCopy.explainer(loop, moment),
        hint = RuleLoopCopy.hint(loop, moment),
        secondary = SheetAction("Close", onClose),
        primary = onChangeRule?.let {
            // The change action exists only when onChangeRule is non-null, and its label depends
            // on the opening surface.
            SheetAction(RuleLoopCopy.changeLabel(loop, moment), it)
        },
        helpTopic = "screen.rule-loop",
        helpConditions = loopHelpConditions(moment),
    ) {
        LoopChain(loop, ruleToNL)
    }
}

// Help conditions shown for each surface that can open the sheet.
private fun loopHelpConditions(moment: LoopMoment): Set<String> = when (moment) {
    LoopMoment.Saving -> setOf("from a form")
    LoopMoment.Standing -> setOf("the loop is already in your calendar")
    // These surfaces show no help conditions. With no else branch, any new LoopMoment must be
    // handled here.
    LoopMoment.EventPage, LoopMoment.Renaming -> emptySet()
}

/** The rule sheet's frame: eyebrow + heading + explainer + [body], then the
 *  bottom button row (secondary [SheetAction] outlined + [primary], or the lone
 *  primary alone). [primary] null renders a single filled button carrying the
 *  secondary action. */
@Composable
fun RuleSheetFrame(
    eyebrow: String,
    title: Pair<String, String>,
    explainer: String,
    hint: String,
    secondary: SheetAction,
    primary: SheetAction?,
    helpTopic: String,
    helpConditions: Set<String> = emptySet(),
    body: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val (lead, accentWord) = title
    // Inside a sub-panel the hosting frame supplies its own chrome, so the
    // drag handle and heading only show standalone.
    val inPanel = inSubPanel()
    // Inside a panel, the 16dp top padding stands in for the space the drag handle would otherwise
    // take; the 32dp bottom padding applies in both modes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = if (inPanel) 16.dp else 0.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!inPanel) {
            // Drag handle: a standalone bottom sheet needs its own chrome.
            Box(
                Modifier
                    .padding(top = 12.dp, bottom = 20.dp)
                    .width(34.dp)
                    .height(4.dp)
                    .background(colors.faint, RoundedCornerShape(2.dp)),
            )
        }
        // The eyebrow is uppercased here, so callers can pass it in any case; it shows in both
        // modes.
        Text(
            eyebrow.uppercase(),
            color = colors.faint,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.2.sp,
            textAlign = TextAlign.Center,
        )
        if (!inPanel) {
            // Heading with the second word underlined in the accent.
            val heading = buildAnnotatedString {
                // No separator is inserted between the two parts, so any space before the accent
                // word must already be at the end of lead.
                append(lead)
                withStyle(SpanStyle(color = colors.accent, textDecoration = TextDecoration.Underline)) {
                    append(accentWord)
                }
            }
            // The help anchor sits on the heading, so inside a sub-panel this frame registers no
            // help topic of its own.
            Text(
                heading,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .helpTopic(helpTopic, helpConditions),
                color = colors.text,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = headerFont,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            )
        }
        // The explainer sits outside the scrolling column, so it stays in place while the body
        // scrolls.
        Text(
            explainer,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = bodyFont,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )
        // Body + hint share one scrollable column; weight(1f, fill = false)
        // keeps the button row below anchored at the bottom.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(top = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            body()
            // The hint comes after the body inside the scroll, so it is reached only by scrolling
            // past a long body.
            Text(
                hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                color = colors.muted,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                lineHeight = 17.sp,
            )
        }
        // A fixed 54dp height with fillMaxSize on each button keeps one or two buttons at the same
        // height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 22.dp)
                .height(54.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,        ) {
            // Outlined secondary only pairs with a primary; alone, the lone action
            // reads as the filled button.
            if (primary != null) {
                // Both buttons take weight(1f), so a pair splits the row equally around the 10dp
                // gap; a lone filled button spans the full width.
                OutlinedButton(
                    onClick = secondary.onClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.muted,
                    ),
                    border = BorderStroke(1.dp, colors.border),
                ) {
                    Text(secondary.label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
                }
            }
            // With no primary, the one filled button takes both label and click from secondary, so
            // the pair always comes from the same action.
            val filled = primary ?: secondary
            Button(
                onClick = filled.onClick,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            ) {
                // Background-colored text on the accent container gives the filled button its
                // contrast.
                Text(filled.label, color = colors.bg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = bodyFont)
            }
        }
    }
}

@Suppress("LongMethod")
@Composable
private fun LoopChain(
    loop: RuleLoop,
    ruleToNL: (String, LocalDate) -> String,
) {
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current
    val lineColour = colors.danger

    // Layout positions of each series row and rule row, keyed by index. Kept as state
    // because they are only known once layout has run.
    val nodes = remember(loop) { mutableStateMapOf<Int, Rect>() }
    // Both maps are keyed on `loop`, so coordinates from a previous loop's rows are dropped rather
    // than drawn.
    val links = remember(loop) { mutableStateMapOf<Int, Rect>() }
    // With no links the loop body never runs, so the modulo by zero below is never evaluated.
    val count = loop.links.size

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Connectors are drawn in this Column's coordinates.
                    drawLoopLines(nodes, links, count, lineColour)
                },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        loop.links.forEachIndexed { i, link ->
            // Row `i`'s left symbol: the selector its predecessor passes into it.
            val arrivingVia = loop.links[(i - 1 + count) % count].via
            HostRow(
                title = link.series.title,
                subtitle = null,
                colour = asComposeColor(link.series.eventColour.colourForTheme(theme)),
                modifier =
                    Modifier
                        .padding(start = ChainGutter)
                        .onGloballyPositioned { coords -> nodes[i] = coords.boundsInParent() },
            ) {
                LinkHostTags(arrivingVia, link, i, theme)
            }
            // A blank translation falls back to the raw clause, so the row is never empty.
            val description = ruleToNL(link.clause, link.series.startDate).ifBlank { link.clause }
            // A clause starting with "!" is shown as disabled.
            val disabled = link.clause.startsWith("!")
            RuleRow(
                description = description,
                clause = link.clause,
                disabled = disabled,
                colors = colors,
                onClick = null,
                modifier =
                    Modifier
                        .padding(start = ChainGutter + LinkIndent)
                        .onGloballyPositioned { coords -> links[i] = coords.boundsInParent() },
                rhs = if (i == 0) colors.accent else null,
            )
        }
    }
}

/** Draws an arrow from each of [nodes] to the next along a vertical spine,
 *  then a return line from the last of [links] round the left gutter back
 *  into the first node. Nothing is drawn unless there are at least [count]
 *  nodes and links. */
private fun DrawScope.drawLoopLines(
    nodes: Map<Int, Rect>,
    links: Map<Int, Rect>,
    count: Int,
    colour: Color
) {
    // Rows and links are later read by key 0 until count with getValue, which throws on a missing
    // key.
    if (nodes.size < count || links.size < count) return
    // Orders each rect's edges, so a rect with left 40 and right 10 is read as left 10 and right
    // 40.
    val node = { i: Int ->
        nodes.getValue(i).copy(
            nodes.getValue(i).left.coerceAtMost(nodes.getValue(i).right),
            nodes.getValue(i).top.coerceAtMost(nodes.getValue(i).bottom),
            nodes.getValue(i).right.coerceAtLeast(nodes.getValue(i).left),
            nodes.getValue(i).bottom.coerceAtLeast(nodes.getValue(i).top)
        )
    }
    val stroke = Stroke(
        width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round
    )
    /** Arrowhead length; the shaft stops this far short of its target so the
     *  head drawn by [arrowHead] covers the end. */
    val head = 7.dp.toPx()

    // The spine: 14dp right of the first row's left edge.
    val spine = node(0).left + 14.dp.toPx()
    val leftEdge = 6.dp.toPx()
    val corner = 10.dp.toPx()
    // Draws count - 1 arrows, so a single row gets none and only the return line is drawn.
    for (i in 0 until count - 1) {
        val from = node(i).bottom
        val to = node(i + 1).top
        drawPath(
            Path().apply { moveTo(spine, from); lineTo(spine, to - head) },
            colour, style = stroke
        )
        drawPath(arrowHead(Offset(spine, to), Offset(0f, 1f), head), colour)
    }
    // Return: down the spine to the last link, along to the left gutter, up
    // it with rounded corners, and across into the first row's left edge.
    val c1y = links.getValue(count - 1).center.y
    val c2y = node(0).center.y
    val arriveX = node(0).left
    drawPath(
        Path().apply {
            moveTo(spine, node(count - 1).bottom)
            lineTo(spine, c1y)
            lineTo(leftEdge + corner, c1y)
            // Control point at the gutter corner rounds the turn with radius corner.
            quadraticTo(leftEdge, c1y, leftEdge, c1y - corner)
            lineTo(leftEdge, c2y + corner)
            quadraticTo(leftEdge, c2y, leftEdge + corner, c2y)
            // Stops one head length short so the arrowhead's point lands exactly on the row's left
            // edge.
            lineTo(arriveX - head, c2y)
        },
        colour, style = stroke
    )
    drawPath(arrowHead(Offset(arriveX, c2y), Offset(1f, 0f), head), colour)
}

/** A triangular head of [length] px with its point at [tip], pointing along
 *  the unit vector [pointing]. */
private fun DrawScope.arrowHead(tip: Offset, pointing: Offset, length: Float): Path {
    val width = 5.dp.toPx()
    // For tip (100, 50), pointing (0, 1) and length 7, base is (100, 43).
    val base = tip - pointing * length
    // perpendicular of the direction
    val side = Offset(-pointing.y, pointing.x) * width
    // The base spans twice width across, centred on base.
    return Path().apply {
        moveTo(tip.x, tip.y)
        lineTo(base.x + side.x, base.y + side.y)
        lineTo(base.x - side.x, base.y - side.y)
        close()
    }
}

/** Looks up the standing loop of [event] with [findLoop] off the main
 *  thread; null until the lookup has finished. */
@Composable
fun rememberStandingLoop(
    event: EventSeries,
    findLoop: ((EventSeries) -> RuleLoop?)
): RuleLoop? {
    // Reading the latest lambda here lets a new findLoop be used without restarting the lookup.
    val find by rememberUpdatedState(findLoop)
    // The lookup re-runs whenever one of these fields of the event changes;
    // events with an owner have no standing loop.
    val loop by produceState<RuleLoop?>(
        null,
        event.id,
        event.dslRule,
        event.title,
        event.tags,
        event.ownerId
    ) {
        // The owner check skips the lookup entirely.
        value = if (event.ownerId != null) null
        else standingLoopOffMainThread(event, find)
    }
    return loop
}

// Finds the standing loop of a series on the default dispatcher, falling back to the
// calling thread on failure.
suspend fun standingLoopOffMainThread(
    event: EventSeries,
    find: (EventSeries) -> RuleLoop?,
): RuleLoop? = try {
    withContext(Dispatchers.Default) {
        // find may run twice if this call throws.
        find(event)
    }
} catch (e: CancellationException) {
    // Rethrown so cancellation stops here rather than rerunning find on the caller's thread.
    throw e
} catch (_: Exception) {
    // Retry on the calling thread; null if that fails too.
    runCatching { find(event) }.getOrNull()
}

/**
 * NOTICE SHOWN WHEN A RULE LOOPS BACK ON ITSELF
 * A red call-out card that spells out the full cycle (each linked series, then the
 * one it returns to) as a wrapping row. Tapping the card calls [onSeeWhy].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RuleLoopNotice(
    loop: RuleLoop,
    onSeeWhy: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Danger at 10% alpha is blended onto surface2 to give an opaque tint that does not depend on
    // what lies behind the card.
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current

    // Every series in the loop, followed by the one it returns to.
    val stops = loop.links.map { it.series } + loop.first

    // Clipping comes before the background and the click so both the fill and the press feedback
    // stay inside the rounded corners. Padding comes after the click, so the whole card, padding
    // included, is the tap target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(colors.danger.copy(alpha = 0.10f).compositeOver(colors.surface2))
            .clickable(
                role = Role.Button,
                onClick = onSeeWhy
            )
            .padding(horizontal = 13.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header: the repeat/loop mark and a red label
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Decorative only; the label beside it already says what it means.
            Icon(
                painter = painterResource(Res.drawable.repeat),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = colors.danger
            )
            Text(
                text = "GOES IN A CIRCLE",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 1.2.sp,
                color = colors.danger
            )
        }

        // The cycle itself
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            itemVerticalAlignment = Alignment.CenterVertically
        ) {
            stops.forEachIndexed { index, stop ->
                LoopStopPill(
                    stop = stop,
                    theme = theme,
                    colors = colors,
                    fontFamily = bodyFont
                )
                // Arrows go only between pills, never after the last one: with three links there
                // are four pills and three arrows. With no links there is one pill and no arrow.
                if (index < stops.lastIndex) {
                    Text(
                        text = "→",
                        fontSize = 11.5.sp,
                        fontFamily = bodyFont,
                        color = colors.faint
                    )
                }
            }
        }

        // The "See Why" link, in the accent colour so it reads as a link
        // rather than as another red warning.
        val accent = colors.accent
        // Aligning End overrides the column's Start alignment and puts the link at the right edge.
        Row(
            modifier = Modifier.align(Alignment.End),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "See Why",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                color = accent
            )
            // Decorative; the whole card is announced as one button and its text supplies the
            // meaning.
            Icon(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = accent
            )
        }
    }
}

/** One series of the loop in the notice's cycle: its title on a pill tinted with its colour. */
@Composable
private fun LoopStopPill(
    stop: EventSeries,
    theme: ThemeColourTransformer.Theme,
    colors: CalendarColors,
    fontFamily: FontFamily,
) {
    val colour = asComposeColor(stop.eventColour.colourForTheme(theme))
    Text(
        text = stop.title,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = fontFamily,
        color = colors.text,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(colour.copy(alpha = 0.16f))
            .border(1.dp, colour.copy(alpha = 0.5f), RoundedCornerShape(99.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * Each rule names the next series through Event(...), so Hike, Gym and Physio close a loop back to
 * Hike.
 */
internal fun previewLoop(): RuleLoop {
    val hike = previewLoopSeries("Hike", "WE, !Event(Gym)", 0x2E7D52)
    val others = listOf(
        previewLoopSeries("Gym", "Mon, Wed, Sat, !Event(Physio)", 0x1D4ED8),
        previewLoopSeries("Physio", "Event(Hike)+P1Day", 0x9D174D),
    )
    // Throws IllegalStateException if no loop is found, so a broken sample fails the preview
    // instead of showing an empty sheet.
    return checkNotNull(RuleLoopFinder.loopThrough(hike, others))
}

@Preview
@Composable
private fun RuleLoopSheet_Light_Preview() =
    PreviewSheet(com.ralrazo.lightSandColors, com.ralrazo.ui.colours.ThemeColourTransformer.Theme.LIGHT)

@Preview
@Composable
private fun RuleLoopSheet_Dark_Preview() =
    PreviewSheet(com.ralrazo.darkSandColors, com.ralrazo.ui.colours.ThemeColourTransformer.Theme.DARK)

/** Preview of the rule loop notice on the light colours. */
@Preview
@Composable
private fun RuleLoopNotice_Preview() {
    // Only the colours are provided here; the notice body gets no theme mode.
    androidx.compose.runtime.CompositionLocalProvider(
        com.ralrazo.LocalCalendarColors provides com.ralrazo.lightSandColors,
    ) {
        RuleLoopNotice(previewLoop(), onSeeWhy = {})
    }
}


/**
 * Reading value is a snapshot read, so a caller running in composition recomposes when the state
 * changes.
 */
private fun rememberStandingLoopFind(
    findState: androidx.compose.runtime.State<(EventSeries) -> RuleLoop?>,
): (EventSeries) -> RuleLoop? = findState.value

private fun rememberStandingLoopLoop(
    loopState: androidx.compose.runtime.State<RuleLoop?>,
): RuleLoop? = loopState.value


@Composable
private fun RowScope.SecondaryActionLabel(
    secondary: SheetAction,
    bodyFont: FontFamily,
) {
    Text(
        secondary.label,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.FilledActionLabel(
    filled: SheetAction,
    colors: CalendarColors,
    bodyFont: FontFamily,
) {
    Text(
        filled.label,
        color = colors.bg,
        fontSize = 14.5.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = bodyFont,
    )
}

/**
 * Copies both maps so the drawing works from one fixed set of bounds.
 */
private fun DrawScope.drawLoopChainLines(
    nodes: SnapshotStateMap<Int, Rect>,
    links: SnapshotStateMap<Int, Rect>,
    count: Int,
    lineColour: Color,
) = drawLoopLines(nodes.toMap(), links.toMap(), count, lineColour)

/** Remembers where a node sits in its parent, for drawing the chain lines. */
private fun recordNodeBounds(
    nodes: SnapshotStateMap<Int, Rect>,
    index: Int,
    coordinates: LayoutCoordinates,
) {
    // Bounds are in the parent's space, the same space the chain lines are drawn in; a later
    // layout pass overwrites the entry for this index.
    nodes[index] = coordinates.boundsInParent()
}

/** Remembers where a link sits in its parent, for drawing the chain lines. */
private fun recordLinkBounds(
    links: SnapshotStateMap<Int, Rect>,
    index: Int,
    coordinates: LayoutCoordinates,
) {
    links[index] = coordinates.boundsInParent()
}

@Composable
private fun RowScope.LinkHostTags(
    arrivingVia: SelectorRef,
    link: LoopLink,
    index: Int,
    theme: ThemeColourTransformer.Theme,
) {
    val tag = RuleLoopCopy.tagThrough(arrivingVia, link.series)
    // No tag links this series through the selector, so no chip is shown.
    if (tag != null) {
        TagChip(tag.name, tag.colourForTheme(theme), compact = true)
    }
    // The first link is labelled with this series' own kind.
    if (index == 0) {
        KindChip("This " + eventKindLabel(link.series.kind))
    }
}

/**
 * getValue throws if node i has not been laid out and recorded yet.
 */
private fun drawLoopLinesNode(
    nodes: Map<Int, Rect>,
    i: Int,
): Rect = nodes.getValue(i)

@Composable
private fun RuleLoopSheetChain(
    loop: RuleLoop,
    ruleToNL: (kotlin.String, LocalDate) -> kotlin.String,
) {
    LoopChain(loop, ruleToNL)
}

@Composable
private fun ColumnScope.RuleLoopSheetBody(
    loop: RuleLoop,
    ruleToNL: (kotlin.String, LocalDate) -> kotlin.String,
    onClose: () -> Unit,
    onChangeRule: () -> Unit,
    moment: LoopMoment,
) {
    RuleLoopSheetContent(
        loop,
        ruleToNL,
        onClose,
        onChangeRule,
        moment,
    )
}

/**
 * The id is the lowercased title, so two preview titles that differ only in case get the same id.
 * One hex value serves both light and dark.
 */
private fun previewLoopSeries(title: String, rule: String, color: Long): EventSeries {
    return EventSeries(
        id = title.lowercase(),
        title = title,
        eventColour = ColourLightDark(Colour.fromHex(color), Colour.fromHex(color)),
        startAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 31), LocalTime(9, 0)),
        endAnchor = DateTimeAnchor.floating(LocalDate(2026, 10, 31), LocalTime(10, 0)),
        startDate = LocalDate(2026, 10, 31),
        dslRule = rule,
    )
}

@Composable
private fun PreviewSheet(colors: CalendarColors, theme: ThemeColourTransformer.Theme) {
    // Providing both locals lets each preview render one palette and theme without the app's own
    // setup.
    CompositionLocalProvider(LocalCalendarColors provides colors, LocalCalendarThemeMode provides theme) {
        Box(Modifier.background(colors.bg)) {
            val loop = previewLoop()
            RuleLoopSheetContent(
                loop = loop,
                ruleToNL = { rule, from -> describeRule(rule, from) },
                onChangeRule = {},
                onClose = {},
            )
        }
    }
}
