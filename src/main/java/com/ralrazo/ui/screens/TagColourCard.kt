package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.rememberAtkinsonHyperlegibleFontFamily
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColourSuggestion
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.FoldingCard
import com.ralrazo.ui.components.PresetSwatch
import com.ralrazo.ui.components.inputs.HsvColorPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.Locale

/** How long after the user stops typing before suggestions are computed (2 seconds). */
private const val NameColourDebounceMs = 2_000L

/**
 * The collapsible "Tag Colour" card.
 *
 * Its header shows the tag's current colour as hex + swatch, whether or not the card is open.
 *
 * When a title-colour model is available it shows **suggestions for the tag's name** with a
 * **"Follow the Name"** link that re-points the live colour at the top suggestion. Below that,
 * the full HsvColorPicker colours the tag.
 *
 * The [TagFormState.colourFollowsName] flag gates the live follow-the-name: while it is set, a
 * new suggestion replaces the colour; a manual colour pick clears it.
 */
@Composable
fun TagColourCard(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    open: Boolean,
    onToggle: () -> Unit,
) {
    val theme = LocalCalendarThemeMode.current
    // Read the CURRENT form (not a recomposition-frozen lambda capture) so a rapid burst of picks
    // always round-trips the latest state.
    val latest by rememberUpdatedState(form)

    // Debounced suggestion driven by name (off the main thread). Re-renders when suggestions change.
    var suggestion by remember { mutableStateOf<TitleColourSuggestion?>(null) }
    // Keyed on the trimmed name, so each keystroke cancels the running effect and restarts the
    // two-second wait, while edits that only add or remove surrounding spaces start nothing. An
    // emptied name clears the suggestion at once.
    LaunchedEffect(form.name.trim()) {
        suggestion = suggestionFor(form.name.trim())
        val main = suggestion?.main
        // Reads `latest` rather than `form` because the flag or other fields may have changed
        // during the wait; copying the latest state avoids overwriting those edits.
        if (main != null && latest.colourFollowsName) onFormChange(latest.copy(colour = main))
    }
    // Re-seeds the picker after a suggestion pick or Follow the Name.
    var swatchTaps by remember { mutableIntStateOf(0) }

    // Every colour change (swatch, slider, suggestion) arrives on this callback; it does nothing
    // when the colour hasn't really changed.
    val pick: (Colour) -> Unit = pickFree@{ picked ->
        if (picked.sameAs(latest.colour)) return@pickFree
        // A manual pick turns off follow-the-name so that a later suggestion for the name does not
        // replace the chosen colour.
        onFormChange(latest.copy(colour = picked, colourFollowsName = false, colourPickedByUser = true))
    }

    FoldingCard(
        label = "Tag Colour",
        open = open,
        onToggle = onToggle,
        headerTrailing = { ColourHeaderValue(form.colour, theme) },
        // Suggestions block — absent when no model is available.
        alwaysShown = if (TitleColours.model == null) null else {
            {
                // The link is shown only when not already following and the top suggestion differs
                // from the current colour by more than 1 in some channel.
                val showFollow = !form.colourFollowsName && suggestion?.main?.let { m -> !m.sameAs(form.colour) } == true
                ColourSuggestions(
                    name = form.name.trim(),
                    current = form.colour,
                    suggestion = suggestion,
                    showFollow = showFollow,
                    onPick = { picked ->
                        pick(picked)
                        swatchTaps++
                    },
                    onFollow = {
                        suggestion?.main?.let { m ->
                            onFormChange(latest.copy(colour = m, colourFollowsName = true, colourPickedByUser = false))
                            // Changing the key recreates the picker, which otherwise would keep
                            // showing its own state rather than the newly set colour.
                            swatchTaps++
                        }
                    },
                )
            }
        },
    ) {
        // The full picker on the live colour, re-created after a suggestion pick or a
        // Follow-the-Name so it shows the new colour. Titled "Tag" while the name is blank.
        key(swatchTaps) {
            // A blank name falls back to "Tag" so the picker always has a label.
            HsvColorPicker(
                colour = form.colour,
                onColorChanged = pick,
                currentTheme = theme,
                tagName = form.name.ifBlank { "Tag" },
            )
        }
    }
}

/** Derive suggestions for the tag's name. Null when the name is empty, no model is set or it fails. */
private suspend fun suggestionFor(name: String): TitleColourSuggestion? {
    if (name.isEmpty()) return null
    val model = TitleColours.model ?: return null
    // The debounce. Cancellation from a restarted effect lands here, so only a name left alone for
    // the full wait reaches the model.
    delay(NameColourDebounceMs)
    // A model failure gives null, which shows the "no suggestions" hint instead of crashing the
    // card.
    return withContext(Dispatchers.Default) { runCatching { model.suggest(name) }.getOrNull() }
}

/** The card header's right side: current colour as hex followed by a small swatch. */
@Composable
private fun ColourHeaderValue(
    colour: Colour,
    theme: ThemeColourTransformer.Theme,
) {
    val colors = LocalCalendarColors.current
    val disp = TitleColourSuggestion.forTheme(colour, theme)
    // Takes the first seven characters, so this throws if the hex is shorter. Uppercasing with
    // Locale.ROOT keeps the result the same on every device locale.
    val hex = disp.hex.substring(0, 7).uppercase(Locale.ROOT)
    Text(hex, modifier = Modifier.padding(start = 12.dp), color = colors.text, fontSize = 13.sp, fontFamily = rememberAtkinsonHyperlegibleFontFamily())
    Spacer(Modifier.width(10.dp))
    Spacer(Modifier.size(24.dp).background(disp.asComposeColor(), CircleShape))
}

/**
 * The suggestions block: swatches for the main colour plus the alternatives (re-drawn in the
 * current theme). Shows a hint line until a suggestion has resolved. Tapping a swatch picks that
 * colour; "Follow the Name" re-points the live colour at the main suggestion.
 */
@Composable
private fun ColourSuggestions(
    name: String,
    current: Colour,
    suggestion: TitleColourSuggestion?,
    showFollow: Boolean,
    onPick: (Colour) -> Unit,
    onFollow: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    val theme = LocalCalendarThemeMode.current

    if (suggestion == null) {
        Text(
            text = if (name.isEmpty()) "Type a name above to get suggestions." else "No suggestions for this name yet.",
            color = colors.faint,
            fontSize = 12.5.sp,
            fontStyle = FontStyle.Italic,
            fontFamily = bodyFont,
        )
        // Without a suggestion neither the caption nor the Follow link is drawn.
        return
    }

    // Header: caption + optional "Follow the name" link.
    Row(
        Modifier.fillMaxWidth().padding(bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "SUGGESTED FOR ${name.uppercase(Locale.ROOT)}",
            modifier = Modifier.weight(1f),
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 1.sp,
            maxLines = 1,
        )
        if (showFollow) {
            Text(
                "Follow the Name",
                modifier = Modifier.clickable(onClick = onFollow).padding(start = 10.dp),
                color = colors.accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
        }
    }

    // Recommended first (main), then the other options.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The main colour always comes first. If an alternative matches the main one, both
        // swatches show as selected.
        for (candidate in listOf(suggestion.main) + suggestion.alternatives) {
            val disp = TitleColourSuggestion.forTheme(candidate, theme)
            // Selection compares the raw candidate, not its themed display colour, and the raw
            // candidate is what gets picked.
            PresetSwatch(colour = disp, isActive = candidate.sameAs(current), onClick = { onPick(candidate) })
        }
    }
}

/** Approximate equality: every channel within 1 of the other colour's. */
fun Colour.sameAs(other: Colour): Boolean =
    kotlin.math.abs(red - other.red) <= 1 &&
        kotlin.math.abs(green - other.green) <= 1 &&
        kotlin.math.abs(blue - other.blue) <= 1
