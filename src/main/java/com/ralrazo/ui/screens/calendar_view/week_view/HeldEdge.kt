/*
 * Computes and draws the tabs that stand in for event blocks cut off at the left or right edge of
 * a horizontally scrolled week pane. heldEdges takes block positions, the scroll and the pane
 * width, and for each side collects blocks whose visible part is narrower than a tab, turning them
 * into at most two stacked HeldTab values per edge plus a fade value for each cut block's own
 * words. HeldEdgeTab renders one tab in colours from blockColoursOf, sliding its words in as the
 * block leaves the pane. scrollToReveal gives the scroll that a tap should move to.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.data_classes.Duration
import com.ralrazo.models.DateTimeAnchor
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.a11y.a11yRow
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.composedEventName
import com.ralrazo.ui.rendering.verticalText
import com.ralrazo.ui.screens.calendar_view.resolveEventColor
import com.ralrazo.ui.util.isLight
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import org.jetbrains.compose.ui.tooling.preview.Preview
import kotlin.time.Duration.Companion.minutes

/**
 * Tab widths share units with block positions and scroll, and are drawn as dp.
 */
internal const val UprightTabWidth = 34f

internal const val FlatTabWidth = 64f

/**
 * Vertical space left between two tabs stacked on the same edge.
 */
private const val ShareGap = 3f

/**
 * How many tab widths of visible block the words take to fade from gone to full in wordsLeft.
 */
private const val FadeTabs = 1.3f

private val TabTextSize = 10.sp

private const val MinUprightHeight = 44f

/**
 * Minimum flat tab height for the title to get its own line above the time.
 */
private const val FlatTwoLineHeight = 24f

private fun clamp01(t: Float) = t.coerceIn(0f, 1f)

/**
 * Smoothstep: maps 0 to 0, 0.5 to 0.5 and 1 to 1, with flat ends, so 0.25 becomes 0.15625.
 */
private fun ease(t: Float) = t * t * (3 - 2 * t)

internal fun heldEdges(
    blocks: List<EdgeBlock>,
    scroll: Float,
    pane: Float,
    isUpright: (key: Int, height: Float) -> Boolean,
): HeldEdges {
    // With no blocks, the result is HeldEdges.None.
    if (blocks.isEmpty()) return HeldEdges.None

    // Here uprightness is judged on the block's own height; shareTheEdge judges it again on the
    // shared tab height, which may differ.
    fun holdWidth(b: EdgeBlock) =
        if (isUpright(b.key, b.height)) UprightTabWidth else FlatTabWidth

    // Only blocks cut by at least one edge get an entry, since wordsLeft returns null otherwise.
    val words = buildMap {
        for (b in blocks) wordsLeft(b, scroll, pane, holdWidth(b))?.let { put(b.key, it) }
    }

    // Each side is handled on its own, so tabs from both edges end up in one flat list.
    val tabs = HeldSide.entries.flatMap { side ->
        val held = blocks.mapNotNull { b -> holdOn(side, b, scroll, pane, holdWidth(b)) }
        shareTheEdge(side, held, scroll, pane, isUpright)
    }
    return HeldEdges(tabs, words)
}

private fun showing(side: HeldSide, b: EdgeBlock, scroll: Float, pane: Float) = when (side) {
    // Visible width from the block's left to the pane's right edge; negative when the block starts
    // beyond the pane.
    HeldSide.Later   -> pane - (b.left - scroll)
    HeldSide.Earlier -> b.right - scroll
}

/**
 * The 0.01 tolerance keeps a block that ends exactly at the edge from counting as cut through
 * float error.
 */
private fun isCut(side: HeldSide, b: EdgeBlock, scroll: Float, pane: Float) = when (side) {
    HeldSide.Later   -> b.right - (scroll + pane) > 0.01f
    HeldSide.Earlier -> scroll - b.left > 0.01f
}

private fun holdOn(side: HeldSide, b: EdgeBlock, scroll: Float, pane: Float, tab: Float): Held? {
    if (!isCut(side, b, scroll, pane)) return null
    // The tab can cover no more than the block is wide. Example: tab 64, width 200, showing 32
    // gives past 32 and slide 0.5; a block wholly off-screen clamps to slide 1.
    val past = minOf(tab, b.width) - showing(side, b, scroll, pane)
    if (past <= 0.01f) return null
    return Held(b, clamp01(past / tab))
}

/**
 * Takes the smaller value over the cut sides, so the tighter edge decides the fade.
 */
private fun wordsLeft(b: EdgeBlock, scroll: Float, pane: Float, tab: Float): Float? =
    HeldSide.entries
        .filter { isCut(it, b, scroll, pane) }
        .minOfOrNull { side ->
            val left = showing(side, b, scroll, pane)
            if (b.width > tab)
                // Words are gone while the visible part is no wider than the tab and full once it
                // is wider by 1.3 tabs or by the rest of the block. Example: tab 64, width 300,
                // showing 100 gives 36 / 83.2 = 0.43.
                clamp01((left - tab) / minOf(FadeTabs * tab, b.width - tab))
            else
                clamp01(1f - (minOf(tab, b.width) - left) / maxOf(4f, b.width))
        }

/** An edge shows at most two tabs, the two blocks nearest it, stacked in left order;
 *  the rest are only counted. */
private fun shareTheEdge(
    side: HeldSide,
    held: List<Held>,
    scroll: Float,
    pane: Float,
    isUpright: (key: Int, height: Float) -> Boolean,
): List<HeldTab> {
    if (held.isEmpty()) return emptyList()
    // On the later edge the smallest left is nearest the visible area; on the earlier edge, the
    // largest right.
    val nearestFirst =
        if (side == HeldSide.Later) held.sortedBy { it.block.left }
        else held.sortedByDescending { it.block.right }
    val shown = nearestFirst.take(2).sortedBy { it.block.left }
    val hidden = held.size - shown.size

    val top = shown.minOf { it.block.top }
    val bottom = shown.maxOf { it.block.bottom }
    val area = bottom - top
    // With two tabs, the one slid further in gets more height; the floor keeps the sum above zero
    // when both slides are 0.
    val weights = shown.map { if (shown.size == 1) 1f else maxOf(0.0001f, ease(it.slide)) }

    val usable = area - ShareGap * (shown.size - 1)
    var y = top
    return shown.mapIndexed { i, h ->
        val height = usable * weights[i] / weights.sum()
        val upright = isUpright(h.block.key, height)
        val width = if (upright) UprightTabWidth else FlatTabWidth
        // the "+N" goes on one tab only, the one furthest from the pane
        val countHere = if (side == HeldSide.Later) i == shown.lastIndex else i == 0
        // Earlier tabs sit at the pane's left edge, later ones flush with its right edge, in block
        // coordinates.
        val x = if (side == HeldSide.Earlier) scroll else scroll + pane - width
        val tab = HeldTab(h.block.key, side, x, y, width, height, ease(h.slide), if (countHere) hidden else 0, !upright)
        y += height + ShareGap
        tab
    }
}

/** The scroll that brings the block clear of its tab, with a small margin. */
internal fun scrollToReveal(tab: HeldTab, block: EdgeBlock, pane: Float, maxScroll: Float): Float {
    // The margin clears the tab's width plus 12, so the revealed block is not left under a tab.
    val margin = tab.width + 12f
    // Example: tab width 34 on the earlier side, block left 500 gives margin 46 and scroll 454,
    // before clamping to 0..maxScroll.
    val target = if (tab.side == HeldSide.Earlier) block.left - margin else block.right - pane + margin
    return target.coerceIn(0f, maxScroll)
}

/** The event's own colours for a tab, with no glyph. */
internal fun blockColoursOf(instance: EventInstance, theme: ThemeColourTransformer.Theme): BlockColours {
    val fill = resolveEventColor(instance.event, theme)
    // Text is black on a light fill and white on a dark one; the border is the fill darkened or
    // lightened by half.
    val text = if (fill.toColour().isLight()) Color.Black else Color.White
    val border = (
        if (fill.isLight()) fill.toColour().makeDarker(0.5) else fill.toColour().makeLighter(0.5)
    ).asComposeColor()
    return BlockColours(fill, text, border)
}

@Composable
internal fun HeldEdgeTab(
    tab: HeldTab,
    instance: EventInstance,
    colours: BlockColours,
    inter: FontFamily,
    onTap: () -> Unit,
) {
    val earlier = tab.side == HeldSide.Earlier
    // Only the far corners are rounded; the near side meets the pane edge.
    val shape = if (earlier) RoundedCornerShape(topEnd = EventCornerRadius, bottomEnd = EventCornerRadius)
                else         RoundedCornerShape(topStart = EventCornerRadius, bottomStart = EventCornerRadius)

    val time = formatStartTime(instance.event)
    val direction = if (earlier) "earlier" else "later"
    // Spoken label for accessibility, naming the direction, start time and any hidden count.
    val spoken = "${instance.title}, $direction, at $time" +
        (if (tab.more > 0) ", and ${tab.more} more" else "") + ". Scroll to it."

    // The words are pushed off the near edge until the tab has fully slid in.
    val away = (1f - tab.slide) * (tab.width + 4f) * if (earlier) -1f else 1f

    // Covers the border on the near edge with the fill colour, drawn on top of it.
    val squaredNearEdge = Modifier.drawWithContent {
        drawContent()
        // A 1 dp strip, matching the border's width.
        val line = 1.dp.toPx()
        drawRect(colours.fill, Offset(if (earlier) 0f else size.width - line, 0f), Size(line, size.height))
    }

    Box(
        modifier = Modifier
            .offset(x = tab.x.dp, y = tab.top.dp)
            .width(tab.width.dp)
            .height(tab.height.dp)
            .helpTopic("week.held")
            .clip(shape)
            .background(colours.fill)
            .border(1.dp, colours.border, shape)
            .then(squaredNearEdge)
            .clickable(onClick = onTap)
            .a11yRow(spoken),
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner box carries the words' slide so the tab's own fill and border stay put.
        Box(
            modifier = Modifier.fillMaxSize().offset { IntOffset(away.dp.roundToPx(), 0) },
            contentAlignment = Alignment.Center,
        ) {
            if (tab.flat) FlatWords(tab, instance, time, colours.text, inter)
            else          UprightWords(tab, instance, time, colours.text, inter)
        }
    }
}

internal fun tabTextStyle(inter: FontFamily, bold: Boolean) = TextStyle(
    fontSize = TabTextSize,
    fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
    fontFamily = inter,
)

/**
 * The event's title with its qualifier, tab-sized, on one line and ellipsised.
 */
@Composable
private fun TabTitle(
    instance: EventInstance,
    text: Color,
    inter: FontFamily,
    modifier: Modifier = Modifier,
) {
    val words = composedEventName(instance.title, instance.qualifier, text)
    val base = LocalTextStyle.current.merge(tabTextStyle(inter, bold = false))
    // Slightly dimmer than the time.
    Text(
        text = words,
        modifier = modifier,
        color = text.copy(alpha = 0.85f),
        style = base,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun TabTime(time: String, more: Int, text: Color, inter: FontFamily) {
    // The time is bold, while the title is normal weight and dimmer.
    val base = LocalTextStyle.current.merge(tabTextStyle(inter, bold = true))
    // A positive count is appended as " +N" on the same line.
    Text(if (more > 0) "$time +$more" else time, color = text, softWrap = false, maxLines = 1, style = base)
}

/** Upright: the words are turned -90 degrees so they run along the tab's height. */
@Composable
private fun UprightWords(
    tab: HeldTab, instance: EventInstance, time: String, text: Color, inter: FontFamily,
) {
    // Room for the count line is reserved only when there is a count.
    val countRoom = if (tab.more > 0) 14.dp else 0.dp
    // The +N count sits on its own line above the words.
    Column(
        Modifier.height(tab.height.dp).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (tab.more > 0) Text(
            "+${tab.more}",
            modifier = Modifier.height(countRoom),
            color = text,
            maxLines = 1,
            style = LocalTextStyle.current.merge(
                TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = inter)
            ),
        )
        // The words take the remaining height.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Column(Modifier.verticalText(-90f), horizontalAlignment = Alignment.Start) {
                TabTitle(instance, text, inter)
                // Zero is passed here because the upright tab shows the count on its own line
                // above.
                TabTime(time, 0, text, inter)
            }
        }
    }
}

/** Flat: a horizontal reading, the title above the time when the tab has room for two lines. */
@Composable
private fun FlatWords(
    tab: HeldTab, instance: EventInstance, time: String, text: Color, inter: FontFamily,
) {
    // Below 24 the title is dropped and only the time with its count shows.
    val tall = tab.height >= FlatTwoLineHeight
    Column(
        Modifier.fillMaxSize().padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        if (tall) TabTitle(instance, text, inter)
        // The time and the +N count share one line.
        TabTime(time, tab.more, text, inter)
    }
}

@Preview(widthDp = 160, heightDp = 100, showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun HeldEdgeTab_Preview() {
    // The preview provides the light calendar colours for anything inside that reads
    // LocalCalendarColors.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        val today = LocalDate(2026, 3, 2)
        val instance = EventInstance(
            event = EventSeries(
                id = "standup", title = "Standup: product review",
                startAnchor = DateTimeAnchor.floating(today, LocalTime(9, 0)),
                endAnchor = DateTimeAnchor.floating(today, LocalTime(9, 30)),
                startDate = today, duration = Duration(minutes = 30),
            ),
            occurrenceDate = today,
        )
        val colours = BlockColours(Color(0xFF2A9D8F), Color.White, Color(0xFF15504A))
        // Words are longer than the tab.
        Row(Modifier.fillMaxSize().padding(8.dp)) {
            // A fully slid-in upright tab with two hidden blocks, taller than the words need.
            HeldEdgeTab(
                HeldTab(1, HeldSide.Later, 0f, 0f, UprightTabWidth, 110f, 1f, 2, false),
                instance, colours, FontFamily.Default, {},
            )
            Box(Modifier.width(12.dp))
            // A flat tab at slide 0.4, so its words stay pushed 0.6 × 68 = 40.8 dp toward the near
            // edge; at height 30 it shows both lines.
            HeldEdgeTab(
                HeldTab(2, HeldSide.Later, 0f, 0f, FlatTabWidth, 30f, 0.4f, 0, true),
                instance, colours, FontFamily.Default, {},
            )
        }
    }
}
