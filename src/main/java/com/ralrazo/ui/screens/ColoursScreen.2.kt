package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColourSuggestion
import com.ralrazo.ui.colours.asComposeColor

@Composable
private fun SectionLabel(text: String, colors: CalendarColors, inter: FontFamily) {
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
    // The clip comes before the background so the surface colour is painted inside the 14 dp
    // rounded corners; the other way round, the corners would show square.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface),
    ) { content() }
}

@Composable
private fun Note(text: String, colors: CalendarColors, inter: FontFamily) {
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
    // The 16 dp start inset lines the rule up with the 16 dp text inset used by Note.
    HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.divider)
}

/** The calendar colour painted as a dot, as it resolves in [theme]. */
@Composable
private fun Swatch(colour: Colour, theme: ThemeColourTransformer.Theme, size: Int = 22, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the fixed size, so any padding or click area it adds
    // lies outside the dot. The size is taken in dp, so the default 22 gives a 22 dp circle.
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
