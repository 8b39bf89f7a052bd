/*
 * Shows the settings screen for title-colour suggestions. It has a card of colours learned from
 * the user's events and a card of concepts, each with a switch, a strength slider and colour
 * poles. ColoursScreen holds three pieces of state: the concept list, the learned list and the
 * pole open in the picker. It passes these holders down to the card builders and to the suspend
 * actions those builders launch in the screen's coroutine scope. Both lists start as null, which
 * the cards show as "Loading…", and reloadColours fills them whenever TitleColours.settings
 * changes. Tapping a pole sets the editing pair, which opens ColourPickerSheet; a pick is kept
 * locally and handed on only when the sheet is dismissed.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.TitleColourSuggestion
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.components.ColourPickerSheet
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarColors
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import com.ralrazo.ui.a11y.a11yLabel
import androidx.compose.runtime.MutableState
import com.ralrazo.ui.colours.TitleColourSettings
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColoursScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    // This value may be null, and the check further down hides both cards in that case. It is also
    // the LaunchedEffect key, so a new settings object restarts the reload.
    val settings = TitleColours.settings
    val scope = rememberCoroutineScope()
    // A null value means "not loaded yet", and the cards render it as "Loading…". Once loaded, an
    // empty list is a separate state: the learned card then shows its explanation note.
    val concepts = remember { mutableStateOf<List<ColourConcept>?>(null) }
    val learned = remember { mutableStateOf<List<LearnedColour>?>(null) }
    // Which concept pole is open in the picker, if any.
    val editing = remember { mutableStateOf<Pair<ColourConcept, ColourConceptPole>?>(null) }

    // Reload the lists whenever the settings change.
    LaunchedEffect(settings) { reloadColours(settings, concepts, learned) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        HelpScreenTopic("screen.colours")
        MoreScreenHeader("Colours", onBack = { state.currentTab = Tab.Settings })
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "What shapes the colour suggested for a new event. Events keep the colour they were saved with.",
            color = colors.muted, fontSize = 13.sp, fontFamily = inter,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        if (settings == null) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                "Colour suggestions aren't available on this device yet.",
                color = colors.muted, fontSize = 14.sp, fontFamily = inter
            )
            // This return leaves only the Column lambda. The picker block after the Column is
            // still composed, but the editing state it reads is only set from concept rows, which
            // are not built on this path.
            return@Column
        }

        Spacer(modifier = Modifier.height(24.dp))
        SectionLabel("LEARNED FROM YOU", colors, inter)
        // Both holders and the scope are passed in, so the forget action launched inside the card
        // can update either list.
        Card(colors) { learnedCardContent(colors, inter, learned, theme, scope, settings, concepts) }

        Spacer(modifier = Modifier.height(28.dp))
        SectionLabel("CONCEPTS", colors, inter)
        Text(
            "Ideas a title can carry. Each nudges the colour: switch one off, make it weaker, or tap a colour to change it.",
            color = colors.muted, fontSize = 13.sp, fontFamily = inter,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        Card(colors) {
            // The editing holder is passed only to this card, because only concept poles open the
            // picker.
            conceptCardContent(colors, inter, concepts, theme, scope, settings, learned, editing)
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            "Reset All Concepts",
            color = colors.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
            modifier = Modifier
                .clickable { scope.launch { resetConcepts(settings, concepts, learned) } }
                .padding(horizontal = 4.dp, vertical = 8.dp)
        )
        Spacer(modifier = Modifier.height(32.dp))
    }

    // The pair is destructured into the concept and the pole being edited; while it is null, no
    // sheet is shown.
    editing.value?.let { (concept, pole) ->
        val start = TitleColourSuggestion.forTheme(pole.colours!!.first(), theme)
        // The remember is keyed on the concept and pole names, so opening a different pole starts
        // again with no pick instead of carrying over the previous one.
        val chosen = remember(concept.name, pole.name) { mutableStateOf<Colour?>(null) }
        ColourPickerSheet(
            colour = start,
            onColourChanged = { picked -> onPicked(start, chosen, picked) },
            theme = theme,
            onDismiss = {
                editing.value = null
                chosen.value?.let { c2 ->
                    scope.launch { setPoleLightColour(settings, concept, pole, c2, theme, concepts, learned) }
                }
            },
            eventTitle = concept.label + ": " + pole.name
        )
    }
}

@Composable
private fun SectionLabel(text: String, colors: CalendarColors, inter: FontFamily) {
    // Draws the small bold captions above each card, muted and slightly letter-spaced.
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        color = colors.muted,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        letterSpacing = 0.8.sp,
    )
}

@Composable
private fun Card(colors: CalendarColors, content: @Composable ColumnScope.() -> Unit) {
    // The clip is applied before the background, so the surface colour fills only the rounded
    // shape with its 14 dp corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface),
    ) { content() }
}

@Composable
private fun Note(text: String, colors: CalendarColors, inter: FontFamily) {
    // Draws the muted message used for the Loading and empty states inside a card.
    Text(
        text = text,
        modifier = Modifier.padding(16.dp),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = inter,
    )
}

@Composable
private fun Divider(colors: CalendarColors) {
    // The 16 dp start inset matches the horizontal padding of the rows, so the line starts under
    // their content rather than at the card edge.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.divider)
}

/** The calendar colour painted as a dot, as it resolves in [theme]. */
@Composable
private fun Swatch(colour: Colour, theme: ThemeColourTransformer.Theme, size: Int = 22, modifier: Modifier = Modifier) {
    // size is taken in dp, and the colour passes through TitleColourSuggestion.forTheme before
    // conversion. The dot therefore shows the theme-adjusted colour rather than the stored one.
    Box(
        modifier = modifier
            .size(size.dp)
            .background(
                color = TitleColourSuggestion
                    .forTheme(colour, theme).asComposeColor(),
                shape = CircleShape,
            ),
    )
}

// One learned colour row; tapping it toggles the list of events that taught the colour.
@Composable
private fun LearnedRow(
    l: LearnedColour, theme: ThemeColourTransformer.Theme, colors: CalendarColors, inter: FontFamily,
    onForget: () -> Unit,
) {
    // The open flag is keyed on l.word, so a different word shown at this position starts closed.
    var open by remember(l.word) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Swatch(l.colour, theme)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    l.word.replaceFirstChar { it.uppercase() },
                    color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                // With 1 event and the row closed, this reads "from 1 event · tap to see". With 3
                // events and the row open, it reads "from 3 events".
                Text(
                    "from ${l.events.size}" +
                            (if (l.events.size == 1) " event" else " events") +
                            if (open) "" else " · tap to see",
                    color = colors.muted, fontSize = 12.sp, fontFamily = inter,
                )
            }
            // Remove has its own clickable, which takes the tap, so removing calls onForget rather
            // than toggling the list.
            Text(
                "Remove", color = colors.danger, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.clickable { onForget() }.padding(8.dp),
            )
        }
        if (open) {
            Spacer(Modifier.height(8.dp))
            // The 34 dp inset is the 22 dp swatch plus the 12 dp spacer, so the caption and the
            // event titles line up under the word.
            Text(
                "TAUGHT BY", color = colors.muted, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 0.8.sp,
                modifier = Modifier.padding(start = 34.dp, bottom = 4.dp),
            )
            l.events.forEach { title ->
                Text(
                    title, color = colors.text, fontSize = 13.sp, fontFamily = inter,
                    modifier = Modifier.padding(start = 34.dp, bottom = 2.dp),
                )
            }
        }
    }
}

/**
 * One colour concept: its on/off switch and, when on, a strength slider,
 * a row per colour pole and a note naming the poles that only move colours.
 */
@Composable
private fun ConceptRow(
    c: ColourConcept,
    theme: ThemeColourTransformer.Theme,
    colors: CalendarColors,
    inter: FontFamily,
    onOn: (Boolean) -> Unit,
    onStrength: (Double) -> Unit,
    onPole: (ColourConceptPole) -> Unit,
    onPoleReset: (ColourConceptPole) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                c.label,
                Modifier.weight(1f),
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
            Switch(
                checked = c.on,
                onCheckedChange = onOn,
                modifier = Modifier.a11yLabel(c.label),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = colors.accent,
                    uncheckedTrackColor = colors.surface2,
                ),
            )
        }
        // The strength slider, the pole rows and the movers note appear only while the concept is
        // switched on.
        if (c.on) {
            // Local slider value; committed through onStrength only when dragging ends.
            var strength by remember(c.name, c.strength) { mutableStateOf(c.strength.toFloat()) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Strength",
                    Modifier.width(64.dp),
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
                // Dragging changes only the local value; the stored strength changes once, when
                // the drag ends.
                Slider(
                    value = strength,
                    onValueChange = { strength = it },
                    modifier = Modifier.weight(1f),
                    valueRange = 0f..1f,
                    onValueChangeFinished = {
                        onStrength(strength.toDouble())
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = colors.accent,
                        activeTrackColor = colors.accent,
                    ),
                )
                // The percentage is truncated by toInt, so a slider value of 0.456 shows "45%".
                Text(
                    "${(strength * 100).toInt()}%",
                    Modifier.width(40.dp).padding(start = 8.dp),
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
            // Poles are split by whether colours is null. Poles with colours get their own
            // clickable rows, and the rest are only named in the note below.
            val colourPoles = c.poles.filter { it.colours != null }
            val movers = c.poles.filter { it.colours == null }
            colourPoles.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPole(p) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The first colour is drawn at 22 dp and any further colours at 14 dp, so the
                    // main colour stands out from its alternates.
                    p.colours!!.forEachIndexed { i, col ->
                        Swatch(col, theme, if (i == 0) 22 else 14, Modifier.padding(end = 4.dp))
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        p.name.replaceFirstChar { it.uppercase() },
                        Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 14.sp,
                        fontFamily = inter,
                    )
                    // The Reset link appears only on poles flagged as recoloured, and it calls
                    // onPoleReset rather than onPole.
                    if (p.recoloured) {
                        Text(
                            "Reset",
                            Modifier.clickable { onPoleReset(p) }.padding(8.dp),
                            color = colors.accent,
                            fontSize = 13.sp,
                            fontFamily = inter,
                        )
                    }
                }
            }
            if (movers.isNotEmpty()) {
                // For example, poles named "bright" and "dark" give "bright · dark: makes colours
                // lighter, darker, more vivid or warmer".
                Text(
                    movers.joinToString(" \u00b7 ") { it.name } + ": makes colours lighter, darker, more vivid or warmer",
                    Modifier.padding(top = 4.dp),
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
        }
    }
}

// Card contents for learned and concept colours, plus small state helpers.
@Composable
private fun ColumnScope.learnedCardContent(
    colors: CalendarColors,
    inter: FontFamily,
    learned: MutableState<List<LearnedColour>?>,
    theme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    settings: TitleColourSettings,
    concepts: MutableState<List<ColourConcept>?>,
) {
    // There are three states: null shows Loading, an empty list shows how learning works, and
    // otherwise one row is drawn per entry.
    val entries = learnedValue(learned)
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
        entries.forEachIndexed { i, l ->
            val forget = remember(scope, settings, l) {
                {
                    scope.launch {
                        forgetLearnedColour(settings, l, concepts, learned)
                    }
                    // launch returns a Job, so this explicit Unit gives the lambda the () -> Unit
                    // type that LearnedRow's onForget expects.
                    Unit
                }
            }
            LearnedRow(l, theme, colors, inter, forget)
            // Dividers go only between rows: with 3 entries, they follow rows 0 and 1 but not the
            // last one.
            if (i < entries.lastIndex) Divider(colors)
        }
    }
}

// ── Concepts card ───────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.conceptCardContent(
    colors: CalendarColors,
    inter: FontFamily,
    concepts: MutableState<List<ColourConcept>?>,
    theme: ThemeColourTransformer.Theme,
    scope: CoroutineScope,
    settings: TitleColourSettings,
    learned: MutableState<List<LearnedColour>?>,
    editing: MutableState<Pair<ColourConcept, ColourConceptPole>?>,
) {
    // A null list shows Loading; an empty list draws no rows at all, so the card is empty.
    val list = conceptsOf(concepts)
    if (list == null) {
        Note("Loading…", colors, inter)
    } else {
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
                        setConceptScore(settings, c, s, concepts, learned)
                    }
                    Unit
                }
            }
            // Only c is a key here, because the editing holder is the same remembered object for
            // the whole screen and no coroutine is involved.
            val onPoleEdit = remember(c) {
                { p: ColourConceptPole ->
                    setEditing(editing, c to p)
                    Unit
                }
            }
            // This callback is passed as ConceptRow's onPoleReset, so it runs from the Reset link
            // and launches clearPoleColour for that pole.
            val onPoleChosen = remember(scope, settings, c) {
                { p: ColourConceptPole ->
                    scope.launch {
                        clearPoleColour(settings, c, p, concepts, learned)
                    }
                    Unit
                }
            }
            // The arguments are passed positionally, in the order onOn, onStrength, onPole,
            // onPoleReset.
            ConceptRow(
                c, theme, colors, inter,
                onEnabled, onStrength, onPoleEdit, onPoleChosen,
            )
            if (i < list.lastIndex) Divider(colors)
        }
    }
}

// Only records a pick that differs from the starting colour.
private fun onPicked(start: Colour, chosen: MutableState<Colour?>, picked: Colour) {
    // Picking the starting colour again clears the chosen colour.
    if (picked != start) {
        // The check relies on Colour equality, so a pick that equals start by value counts as no
        // change.
        setChosen(chosen, picked)
    } else {
        chosen.value = null
    }
}

/**
 * Reads the pending pick for the open pole, which is null when there is no change to save.
 */
private fun chosenOf(chosen: MutableState<Colour?>): Colour? = chosen.value

private fun setChosen(chosen: MutableState<Colour?>, colour: Colour) {
    chosen.value = colour
}

/**
 * Returns the concept list, or null while it has not been loaded.
 */
private fun conceptsOf(concepts: MutableState<List<ColourConcept>?>): List<ColourConcept>? = concepts.value

private fun setConcepts(concepts: MutableState<List<ColourConcept>?>, list: List<ColourConcept>) {
    concepts.value = list
}

/**
 * Returns the learned list, or null while it has not been loaded.
 */
private fun learnedValue(learned: MutableState<List<LearnedColour>?>): List<LearnedColour>? {
    return learned.value
}

private fun setLearned(learned: MutableState<List<LearnedColour>?>, list: List<LearnedColour>) {
    learned.value = list
}

/**
 * Returns the pole currently open in the picker, or null when the sheet is closed.
 */
private fun editingValue(editing: MutableState<Pair<ColourConcept, ColourConceptPole>?>): Pair<ColourConcept, ColourConceptPole>? {
    return editing.value
}

/**
 * Setting a pair here is what makes ColoursScreen compose the picker sheet for that concept and
 * pole.
 */
private fun setEditing(editing: MutableState<Pair<ColourConcept, ColourConceptPole>?>, pair: Pair<ColourConcept, ColourConceptPole>) {
    editing.value = pair
}

// Without settings both lists are reset to empty.
suspend fun reloadColours(
    settings: TitleColourSettings?,
    concepts: MutableState<List<ColourConcept>?>,
    learned: MutableState<List<LearnedColour>?>
) {
    // Concepts are stored before learned() is called. Each list replaces its holder's null or
    // previous value, so neither holder returns to null after the first reload.
    val conceptList = settings?.concepts()
    setConcepts(concepts, conceptList ?: emptyList())
    val learnedList = settings?.learned()
    setLearned(learned, learnedList ?: emptyList())
}

/**
 * Returns the current value of an open flag held in a MutableState.
 */
private fun learnedOpen(open: MutableState<Boolean>): Boolean {
    return open.value
}

private fun setLearnedOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Returns the strength value held in the given state.
 */
private fun strengthOf(strength: MutableState<Float>): Float {
    return strength.value
}

private fun setStrength(strength: MutableState<Float>, value: Float) {
    strength.value = value
}

/**
 * Stores a new slider value, in the (value) shape of onValueChange.
 */
private fun strengthChanged(strength: MutableState<Float>, it: Float) {
    setStrength(strength, it)
}

/**
 * Returns the name as a CharSequence, the type that joinToString's transform function takes.
 */
private fun poleName(it: ColourConceptPole): CharSequence {
    return it.name
}
