package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.data.LoopLink
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.RuleLoopFinder
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.components.KindChip
import com.ralrazo.ui.screens.TagChip
import com.ralrazo.ui.screens.base_event.eventKindLabel
import com.example.cal.SelectorRef
import java.time.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Each rule names the next series through Event(...), so Hike, Gym and Physio close a loop back to
 * Hike.
 */
private fun previewLoop(): RuleLoop {
    val hike = previewLoopSeries("Hike", "WE, !Event(Gym)", 0x2E7D52)
    val others = listOf(
        previewLoopSeries("Gym", "Mon, Wed, Sat, !Event(Physio)", 0x1D4ED8),
        previewLoopSeries("Physio", "Event(Hike)+P1Day", 0x9D174D),
    )
    // Throws IllegalStateException if no loop is found, so a broken sample fails the preview
    // instead of showing an empty sheet.
    return checkNotNull(RuleLoopFinder.loopThrough(hike, others))
}

/** Shared preview body for the loop sheet — the same content both themes. */
@Composable
private fun PreviewSheet(
    colors: com.ralrazo.CalendarColors,
    theme: com.ralrazo.ui.colours.ThemeColourTransformer.Theme,
) {
    // The sheet content reads its colours and theme mode from these locals, so both must be
    // provided for the preview to match the app.
    androidx.compose.runtime.CompositionLocalProvider(
        com.ralrazo.localCalendarColors provides colors,
        com.ralrazo.localCalendarThemeMode provides theme,
    ) {
        previewSheetContent(colors)
    }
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
        com.ralrazo.localCalendarColors provides com.ralrazo.lightSandColors,
    ) {
        ruleLoopNoticeBody()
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
