/*
 * Draws a preview of how a VoronoiColourFinder grows palettes from several seed sets. The preview
 * entry point builds named scenarios and passes them, with one shared finder, to a column that
 * renders each scenario. Each scenario computes its palette rounds once through
 * generatePaletteRounds and remembers them. It then shows each round as a labelled row of circular
 * colour dots. Round zero is the seed list itself, and every later round is the previous list plus
 * one colour from the finder, which the row marks with a black outline.
 */
package com.ralrazo.ui.colours

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun VoronoiColourFinder_Preview() {
    // The scenarios cover no seeds, one seed and several small palettes, so the finder is shown
    // starting from an empty list as well as from fuller ones.
    val scenarios = listOf(
        VoronoiPreviewScenario(
            name = "None",
            seedColours = emptyList(),
        ),
        VoronoiPreviewScenario(
            name = "Primary-ish",
            seedColours = listOf(
                Colour(220, 50, 50),
                Colour(50, 160, 80),
                Colour(50, 80, 200),
                Colour(200, 160, 20),
            ),
        ),
        VoronoiPreviewScenario(
            name = "Warm",
            seedColours = listOf(
                Colour(180, 60, 40),
                Colour(230, 130, 40),
                Colour(240, 200, 80),
            ),
        ),
        VoronoiPreviewScenario(
            name = "Cool",
            seedColours = listOf(
                Colour(40, 90, 180),
                Colour(40, 170, 190),
                Colour(100, 80, 180),
            ),
        ),
        VoronoiPreviewScenario(
            name = "Muted",
            seedColours = listOf(
                Colour(120, 110, 100),
                Colour(90, 120, 110),
                Colour(130, 120, 150),
            ),
        ),
        VoronoiPreviewScenario(
            name = "Sparse",
            seedColours = listOf(
                Colour(220, 50, 50),
            ),
        ),
    )

    // Five generated rounds give each scenario six rows: the seed row plus rounds +1 to +5.
    VoronoiColourFinderPreviewContent(
        scenarios = scenarios,
        generatedRounds = 5,
    )
}

/**
 * The default finder is created from the same hex constant as the preview background, and this one
 * instance is passed to every scenario.
 */
@Composable
private fun VoronoiColourFinderPreviewContent(
    scenarios: List<VoronoiPreviewScenario>,
    generatedRounds: Int,
    modifier: Modifier = Modifier,
    finder: VoronoiColourFinder = VoronoiColourFinder(Colour.fromHex(0xFFE8DCC5)),
) {
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        scenarios.forEach { scenario ->
            VoronoiScenarioPreview(
                finder = finder,
                scenario = scenario,
                generatedRounds = generatedRounds,
            )
        }
    }
}

@Composable
private fun VoronoiScenarioPreview(
    scenario: VoronoiPreviewScenario,
    generatedRounds: Int,
    finder: VoronoiColourFinder,
    modifier: Modifier = Modifier,
) {
    // Keyed only on the seed list and the round count, so the rounds are computed once per
    // scenario rather than on every recomposition; passing a different finder alone does not
    // recompute them.
    val rounds = remember(scenario.seedColours, generatedRounds) {
        generatePaletteRounds(
            finder = finder,
            seedColours = scenario.seedColours,
            generatedRounds = generatedRounds,
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = scenario.name,
            fontSize = 13.sp,
        )

        rounds.forEachIndexed { roundIndex, colours ->
            VoronoiPaletteRow(
                roundIndex = roundIndex,
                colours = colours,
            )
        }
    }
}

@Composable
private fun VoronoiPaletteRow(
    roundIndex: Int,
    colours: List<Colour>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Round 0 is labelled "Seed" and later rounds "+1", "+2" and so on; the fixed 36 dp width
        // keeps the dots aligned across rows.
        Text(
            text = if (roundIndex == 0) "Seed" else "+$roundIndex",
            modifier = Modifier.width(36.dp),
            fontSize = 10.sp,
        )

        // Only the last dot of a generated round is flagged as new, because each round appends
        // exactly one colour to the end of the list; an empty seed row shows just its label.
        colours.forEachIndexed { colourIndex, colour ->
            VoronoiColourDot(
                colour = colour,
                isNew = roundIndex > 0 && colourIndex == colours.lastIndex,
            )
        }
    }
}

@Composable
private fun VoronoiColourDot(
    colour: Colour,
    isNew: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(24.dp)
            .background(
                color = colour.asComposeColor(),
                shape = CircleShape,
            )
            .then(
                if (isNew) {
                    Modifier.border(
                        width = 2.dp,
                        color = Color.Black,
                        shape = CircleShape,
                    )
                } else {
                    // The empty Modifier leaves the chain unchanged for dots that are not new.
                    Modifier
                }
            )
    )
}

// Each round extends the previous palette with the finder's default colour for it.
private fun generatePaletteRounds(
    seedColours: List<Colour>,
    generatedRounds: Int,
    finder: VoronoiColourFinder,
): List<List<Colour>> {
    require(generatedRounds >= 0) {
        "generatedRounds must be zero or greater"
    }

    // The lambda never returns null, so the sequence is unbounded and take limits it to the seed
    // list plus generatedRounds lists. With three seeds and five rounds, the lists hold 3, 4, 5,
    // 6, 7 and 8 colours.
    return generateSequence(seedColours) { colours ->
        colours + finder.defaultColour(colours)
    }
        .take(generatedRounds + 1)
        .toList()
}
