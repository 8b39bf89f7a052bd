package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.darkSandColors
import com.ralrazo.lightSandColors
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.asComposeColor

// Shows how the chosen colour looks as a tag, with a light and a dark preview card side by side.
@Composable
private fun ColourPreview(
    themeColour: ThemeColourTransformer.ThemeColour,
    tagName: String,
    bodyFont: FontFamily,
) {
    // Both palettes are read directly rather than from the active theme, so the two cards always
    // show light and dark side by side whatever mode the app is in.
    val lightBg = lightSandColors.surface
    val darkBg = darkSandColors.surface
    val lightBorder = lightSandColors.border
    val darkBorder = darkSandColors.border
    val lightMuted = lightSandColors.muted
    val darkMuted = darkSandColors.muted
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading always uses the light palette's muted colour, even when the app is in dark
        // mode.
        Text(
            "PREVIEW",
            color = lightMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = bodyFont,
            letterSpacing = 0.12.sp,
        )
        // Both cards take weight 1f, so they split the row width equally.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PreviewCard(
                background = lightBg,
                borderColor = lightBorder,
                labelColor = lightMuted,
                label = "Light",
                pillColour = themeColour.lightModeColour.asComposeColor(),
                tagName = tagName,
                bodyFont = bodyFont,
                modifier = Modifier.weight(1f),
            )
            // The tag pill uses the colour's dark-mode variant here, not the light one.
            PreviewCard(
                background = darkBg,
                borderColor = darkBorder,
                labelColor = darkMuted,
                label = "Dark",
                pillColour = themeColour.darkModeColour.asComposeColor(),
                tagName = tagName,
                bodyFont = bodyFont,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
