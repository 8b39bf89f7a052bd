package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColourSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card contents for learned and concept colours, plus small state helpers.
@Composable
private fun ColumnScope.learnedCardContent(
    colors: CalendarColors,
    inter: FontFamily,
    learned: MutableState<List<LearnedColour>>,
    theme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    settings: TitleColourSettings,
    concepts: MutableState<List<ColourConcept>>,
) {
    // A null result shows the loading note, and an empty list explains how colours get learned.
    val entries = learnedOf(learned)
    if (entries == null) {
        Note("Loading…", colors, inter)
    } else if (entries.isEmpty()) {
        Note(
            "Nothing yet. When you pick an event's colour yourself, the model " +
                "learns from it: a word (a name too) once two of your events " +
                "with it in a row have a similar colour.",
            colors, inter,
        )
    } else {
        // Each row's callback is remembered per entry, scope and settings, so the row gets the
        // same lambda across recompositions.
        entries.forEachIndexed { i, l ->
            val forget = remember(scope, settings, l) {
                {
                    scope.launch {
                        forgetLearnedColour(settings, l, concepts, learned)
                    }
                    // Returning Unit makes the lambda a () -> Unit instead of returning the Job
                    // from launch.
                    Unit
                }
            }
            LearnedRow(l, theme, colors, inter, forget)
            // Dividers go only between rows, never after the last one.
            if (i < entries.lastIndex) Divider(colors)
        }
    }
}

// ── Concepts card ───────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.conceptCardContent(
    colors: CalendarColors,
    inter: FontFamily,
    concepts: MutableState<List<ColourConcept>>,
    theme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    settings: TitleColourSettings,
    learned: MutableState<List<LearnedColour>>,
    editing: MutableState<Pair<ColourConcept, ColourConceptPole>?>,
) {
    val list = conceptsOf(concepts)
    if (list == null) {
        Note("Loading…", colors, inter)
    } else {
        // An empty list draws no rows and no note.
        list.forEachIndexed { i, c ->
            val onEnabled = remember(scope, settings, c) {
                { on: Boolean ->
                    scope.launch {
                        setConceptEnabled(settings, c, on, concepts, learned)
                    }
                    Unit
                }
            }
            val onStrength = remember(scope, settings, c) {
                { s: Double ->
                    scope.launch {
                        setConceptStrength(settings, c, s, concepts, learned)
                    }
                    Unit
                }
            }
            // This is keyed only on the concept because opening the pole editor just sets local
            // state and needs no scope or settings.
            val onPoleEdit = remember(c) {
                { p: ColourConceptPole ->
                    setEditing(editing, c to p)
                    Unit
                }
            }
            // Choosing a pole is saved in a coroutine, unlike opening the editor.
            val onPoleChosen = remember(scope, settings, c) {
                { p: ColourConceptPole ->
                    scope.launch {
                        setConceptPole(settings, c, p, concepts, learned)
                    }
                    Unit
                }
            }
            ConceptRow(
                c, theme, colors, inter,
                onEnabled, onStrength, onPoleEdit, onPoleChosen,
            )
            if (i < list.lastIndex) Divider(colors)
        }
    }
}

// Only records a pick that differs from the starting colour.
private fun onPicked(start: Colour, chosen: MutableState<Colour>, picked: Colour) {
    // Picking the starting colour again leaves the chosen colour as it was.
    if (picked != start) {
        setChosen(chosen, picked)
    }
}

private fun chosenOf(chosen: MutableState<Colour>): Colour = chosen.value

private fun setChosen(chosen: MutableState<Colour>, colour: Colour) {
    chosen.value = colour
}

private fun conceptsOf(concepts: MutableState<List<ColourConcept>>): List<ColourConcept>? = concepts.value
