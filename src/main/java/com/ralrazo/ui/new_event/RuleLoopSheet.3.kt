package com.ralrazo.ui.new_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.RuleLoop
import com.ralrazo.ui.colours.asComposeColor
import kotlinx.datetime.LocalDate

private val ChainGutter = 0.dp
private val LinkIndent = 0.dp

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
    val nodes = remember(loop) { mutableStateMapOf<Int, LayoutCoordinates>() }
    // Both maps are keyed on `loop`, so coordinates from a previous loop's rows are dropped rather
    // than drawn.
    val links = remember(loop) { mutableStateMapOf<Int, LayoutCoordinates>() }
    // With no links the loop body never runs, so the modulo by zero below is never evaluated.
    val count = loop.links.size

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Connectors are drawn in this Column's coordinates.
                    drawChainLinks(nodes, links, count, lineColour, this)
                },
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        loop.links.forEachIndexed { i, link ->
            // Row `i`'s left symbol: the selector its predecessor passes into it.
            val arrivingVia = loop.links[(i - 1 + count) % count].via
            HostRow(
                headline = link.series.title,
                supporting = null,
                seriesColor = asComposeColor(link.series.eventColour.colourForTheme(theme)),
                modifier =
                    Modifier
                        .padding(start = ChainGutter)
                        .onGloballyPositioned { coords -> recordNodeCoords(nodes, i, coords) },
            ) {
                chainRowContent(arrivingVia, link, i, theme)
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
                        .onGloballyPositioned { coords -> recordLinkCoords(links, i, coords) },
                rhs = if (i == 0) colors.accent else null,
            )
        }
    }
}
