/*
 * Renders the tags step of the setup wizard as one vertically scrolling column: built-in tag rows,
 * then custom tag rows, a button that opens the tag picker, and an optional Continue button. The
 * step keeps no selection state of its own. It reads each row's state from tagSelections by tag
 * name and reports taps through onToggleTag or onToggleCustomTag, so the caller must update that
 * map for a row to change. TagRow draws one row and animates its border and fill between the
 * selected and unselected colours. Two previews show the step in the light sand colours, with and
 * without a custom tag.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.models.colourForTheme
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.check
import obnotor.composeapp.generated.resources.plus
import obnotor.composeapp.generated.resources.tag
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.models.EventTag
import com.ralrazo.models.colourForTheme
import com.ralrazo.DarkSandColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.screens.setup_wizard.components.DEFAULT_TAGS
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Tags step.
 *
 * Scrollable list of toggleable tag rows plus a "Create a Tag" ghost button that
 * opens the tag-picker sub-page.
 */
@Composable
fun StepTags(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    tagSelections: Map<String, Boolean>,
    customTags: List<EventTag>,
    onToggleTag: (String) -> Unit,
    onToggleCustomTag: (String) -> Unit,
    onOpenTagPicker: () -> Unit,
    onContinue: () -> Unit,
    /** Whether the "Continue" button is shown inline at the end of the step. */
    inlineButtons: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
) {
    // verticalScroll comes before padding, so the padding scrolls with the content. Because the
    // scroll state is a parameter, a caller can keep or read the scroll position across
    // recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        StepIcon(Res.drawable.tag, colors)
        StepHeading(
            prefix = "Your ",
            underlined = "Tags",
            suffix = "",
            colors = colors,
            headerFont = headerFont,
        )
        StepSubtitle(
            text = "Tap to toggle. You can edit these any time.",
            colors = colors,
            inter = inter,
        )
        Spacer(Modifier.height(16.dp))

        // A built-in tag with no entry in tagSelections falls back to its defaultOn. An empty map
        // therefore shows every built-in tag in its default state, and an explicit false entry
        // overrides a defaultOn of true.
        DEFAULT_TAGS.forEach { tag ->
            val selected = tagSelections[tag.name] ?: tag.defaultOn
            TagRow(
                name = tag.name,
                colorHex = tag.hex,
                selected = selected,
                onClick = { onToggleTag(tag.name) },
                colors = colors,
                inter = inter,
            )
            Spacer(Modifier.height(10.dp))
        }
        // A custom tag with no entry falls back to true, so a newly created tag shows as selected
        // until it is toggled. Both loops look up the same map by name, so a custom tag named like
        // a built-in one shares its selection.
        customTags.forEach { tag ->
            val selected = tagSelections[tag.name] ?: true
            // The colour is resolved for the current theme mode read from LocalCalendarThemeMode,
            // so the swatch follows a theme change. It is passed as a hex string and parsed again
            // in TagRow.
            TagRow(
                name = tag.name,
                colorHex = tag.colourForTheme(LocalCalendarThemeMode.current).hexRgb,
                selected = selected,
                onClick = { onToggleCustomTag(tag.name) },
                colors = colors,
                inter = inter,
            )
            Spacer(Modifier.height(10.dp))
        }

        // Create a Tag button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .clickable(onClick = onOpenTagPicker)
                .padding(13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The plus icon has no content description because the text beside it already
                // labels the button.
                Image(
                    painter = painterResource(Res.drawable.plus),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    colorFilter = ColorFilter.tint(colors.accent),
                )
                Text(
                    text = "Create a Tag",
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = inter,
                )
            }
        }

        // When inlineButtons is false, no Continue button is drawn here and this composable never
        // calls onContinue.
        if (inlineButtons) {
            PrimaryButton(
                label = "Continue",
                colors = colors,
                inter = inter,
                bottomGap = 16.dp,
                onClick = onContinue,
            )
        }
        // The trailing spacer keeps a gap below the last item when the column is scrolled to its
        // end.
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun TagRow(
    name: String,
    colorHex: String,
    selected: Boolean,
    onClick: () -> Unit,
    colors: CalendarColors,
    inter: FontFamily,
) {
    // Border and fill both animate over 200 ms from the same selected flag, so they change
    // together when a row is toggled. The labels name the two animations in tooling.
    val borderColor by animateColorAsState(
        targetValue = if (selected) colors.accent else colors.border,
        animationSpec = tween(200),
        label = "tagBorder",
    )
    val bgColor by animateColorAsState(
        targetValue = if (selected) colors.accentBg else colors.surface,
        animationSpec = tween(200),
        label = "tagBg",
    )
    // If fromHex returns null for an unparseable hex string, the swatch is drawn gray instead of
    // failing.
    val swatchColor = Colour.fromHex(colorHex)?.let { asComposeColor(it) } ?: Color.Gray

    // Clipping comes before background, border and clickable, so the fill and the touch ripple
    // stay inside the rounded corners. Padding comes last, so the padded area is part of the tap
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Colour dot
        Box(
            Modifier
                .size(14.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(swatchColor),
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name take all the remaining width, which pins the check circle to the
        // right edge whatever the name's length.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = colors.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = inter,
        )
        // Check circle / empty ring
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .then(
                    if (selected) {
                        // A selected row shows a filled accent circle.
                        Modifier.background(colors.accent)
                    } else {
                        // An unselected row shows an empty 2 dp ring in the border colour.
                        Modifier.border(2.dp, colors.border, CircleShape)
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The check mark is tinted with the surface colour so it stands out on the accent
                // fill.
                Image(
                    painter = painterResource(Res.drawable.check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    colorFilter = ColorFilter.tint(colors.surface),
                )
            }
        }
    }
}

// ── Previews ───────────────────────────────────────────────────────────────

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepTags_Preview() {
    // The preview provides LightSandColors and then reads it back through
    // LocalCalendarColors.current. The colors parameter therefore matches the local that nested
    // components may read.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The selection map is built from each built-in tag's defaultOn, so every row appears in
        // its default state.
        StepTags(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            tagSelections = DEFAULT_TAGS.associate { it.name to it.defaultOn },
            customTags = emptyList(),
            onToggleTag = {},
            onToggleCustomTag = {},
            onOpenTagPicker = {},
            onContinue = {},
            inlineButtons = true,
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepTags_WithCustom_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // Map entries only take effect where a shown tag has the same name. "Mine" matches the
        // custom tag, and the other entries override the defaults of any built-in tags with those
        // names. An entry with no matching tag is never looked up.
        StepTags(
            colors = LocalCalendarColors.current,
            inter = FontFamily.Default,
            headerFont = FontFamily.Default,
            tagSelections = mapOf(
                "Work" to true,
                "Health" to true,
                "Work + Off" to false,
                "Mine" to true,
            ),
            customTags = listOf(
                EventTag(
                    id = "mine",
                    name = "Mine",
                    lightModeColour = Colour(LightSandColors.accent),
                    darkModeColour = Colour(DarkSandColors.accent),
                ),
            ),
            onToggleTag = {},
            onToggleCustomTag = {},
            onOpenTagPicker = {},
            onContinue = {},
            inlineButtons = true,
        )
    }
}
