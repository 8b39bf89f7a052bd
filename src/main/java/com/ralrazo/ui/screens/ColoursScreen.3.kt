package com.ralrazo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.ui.colours.LearnedColour
import com.ralrazo.ui.colours.ThemeColourTransformer

// One learned colour row; tapping it toggles the list of events that taught the colour.
@Composable
private fun LearnedRow(
    l: LearnedColour, theme: ThemeColourTransformer.Theme, colors: CalendarColors, inter: FontFamily,
    onForget: () -> Unit,
) {
    // Keyed on the word, so the open state resets to closed whenever this row is shown for a
    // different word instead of carrying over.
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
                // Only the first character is capitalised, so "rain" shows as "Rain". An empty
                // word stays empty.
                Text(
                    l.word.replaceFirstChar { it.uppercase() },
                    color = colors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                // For example, 1 event closed gives "from 1 event · tap to see", and 3 events open
                // gives "from 3 events". 0 events reads "from 0 events".
                Text(
                    "from ${l.events.size}" +
                            (if (l.events.size == 1) " event" else " events") +
                            if (open) "" else " · tap to see",
                    color = colors.muted, fontSize = 12.sp, fontFamily = inter,
                )
            }
            // Tapping Remove is consumed by this inner clickable, so it does not also toggle the
            // list. Clickable comes before padding so the 8dp padding is part of the tap area.
            Text(
                "Remove", color = colors.danger, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.clickable { onForget() }.padding(8.dp),
            )
        }
        if (open) {
            Spacer(Modifier.height(8.dp))
            Text(
                "TAUGHT BY", color = colors.muted, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, fontFamily = inter, letterSpacing = 0.8.sp,
                modifier = Modifier.padding(start = 34.dp, bottom = 4.dp),
            )
            // Titles are listed in the order of l.events, with the same 34dp indent as the header.
            l.events.forEach { title ->
                Text(
                    title, color = colors.text, fontSize = 13.sp, fontFamily = inter,
                    modifier = Modifier.padding(start = 34.dp, bottom = 2.dp),
                )
            }
        }
    }
}
