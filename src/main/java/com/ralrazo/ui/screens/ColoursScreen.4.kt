package com.ralrazo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.colours.ColourConcept
import com.ralrazo.ui.colours.ColourConceptPole
import com.ralrazo.ui.colours.ThemeColourTransformer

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
            // The switch has no visible text, so it takes the concept label for accessibility.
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
        // Strength and pole controls appear only while the concept is on.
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
                Text(
                    "${(strength * 100).toInt()}%",
                    Modifier.width(40.dp).padding(start = 8.dp),
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
            // Poles with colours get a tappable row; poles without colours get no row and are only
            // named in the note below.
            val colourPoles = c.poles.filter { it.colours != null }
            val movers = c.poles.filter { it.colours == null }
            colourPoles.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable { onPole(p) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The non-null assertion holds because of the filter above. The first colour
                    // is drawn larger (22) and the rest at 14.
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
                    if (p.recoloured) {
                        // Shown only for recoloured poles. The inner clickable takes the tap, so
                        // tapping Reset does not also fire onPole for the row.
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
            // Written only when at least one pole has no colours, with names joined by a middle
            // dot, e.g. "lift · deepen: makes…".
            if (movers.isNotEmpty()) {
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
