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

@Composable
fun ColoursScreen(state: CalendarState) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current
    val theme = LocalCalendarThemeMode.current
    val settings = TitleColours.settings
    val scope = rememberCoroutineScope()
    // Null until the first reload finishes, which keeps "not loaded" apart from an empty list.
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

        // With no settings, return@Column skips every section below. The picker is still composed,
        // but only opens when editing is set.
        if (settings == null) {
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                "Colour suggestions aren't available on this device yet.",
                color = colors.muted, fontSize = 14.sp, fontFamily = inter
            )
            return@Column
        }

        Spacer(modifier = Modifier.height(24.dp))
        SectionLabel("LEARNED FROM YOU", colors, inter)
        Card(colors) { learnedCardContent(colors, inter, learned, theme, scope, settings, concepts) }

        Spacer(modifier = Modifier.height(28.dp))
        SectionLabel("CONCEPTS", colors, inter)
        Text(
            "Ideas a title can carry. Each nudges the colour: switch one off, make it weaker, or tap a colour to change it.",
            color = colors.muted, fontSize = 13.sp, fontFamily = inter,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        Card(colors) {
            conceptsCardContent(colors, inter, concepts, theme, scope, settings, learned, editing)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Concepts and learned are both passed so the reset can refresh both lists. It runs in the
        // screen's scope and is cancelled if the screen leaves composition.
        Text(
            "Reset All Concepts",
            color = colors.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter,
            modifier = Modifier
                .clickable { scope.launch { resetAllConcepts(settings, concepts, learned) } }
                .padding(horizontal = 4.dp, vertical = 8.dp)
        )
        Spacer(modifier = Modifier.height(32.dp))
    }

    // The picker sheet sits outside the Column, so it opens whenever a pole is being edited. The
    // pole's colours must be non-null and non-empty: `!!` and first() throw otherwise.
    editing.value?.let { (concept, pole) ->
        val start = TitleColourSuggestion.forTheme(pole.colours!!.first(), theme)
        // Keyed on concept and pole names, so each pole starts with nothing chosen rather than
        // inheriting the last pick.
        val chosen = remember(concept.name, pole.name) { mutableStateOf<Colour?>(null) }
        // Picks are only held in chosen while the sheet is open. One save runs on dismiss, and
        // only if a colour was picked, so closing without a pick changes nothing.
        ColourPickerSheet(
            currentColor = start,
            onColorChange = { picked -> onColourPicked(start, chosen, picked) },
            themeMode = theme,
            onDismiss = {
                editing.value = null
                chosen.value?.let { c2 ->
                    scope.launch { pickColour(settings, concept, pole, c2, theme, concepts, learned) }
                }
            },
            title = concept.label + ": " + pole.name
        )
    }
}
