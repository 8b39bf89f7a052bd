package com.ralrazo.ui.screens.invite

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventInstance
import com.ralrazo.ui.colours.asComposeColor

/**
 * Legend row under the invite dates, explaining the swatches for the current [mode].
 */
@Composable
private fun Legend(mode: InviteDates.Mode, eventColour: Color) {
    val c = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // The clip comes before the background so the surface2 fill follows the 12dp rounded corners.
    // Padding comes last, so it sits inside the fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface2)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only CantMake mode uses the labels "Going" and "Can't make it", and draws the positive
        // swatch as an 18% tint with a solid 2dp outline. Every other mode uses a solid fill.
        if (mode == InviteDates.Mode.CantMake) {
            Swatch(
                Modifier
                    .background(eventColour.copy(alpha = 0.18f))
                    .border(2.dp, eventColour, RoundedCornerShape(4.dp)),
                "Going",
            )
            Swatch(Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), 4.dp), "Can't make it")
        } else {
            Swatch(Modifier.background(eventColour), "Coming")
            // The negative swatch is the same in both modes: a dashed outline at 60% opacity with
            // a 4dp corner radius.
            Swatch(Modifier.dashedBorder(eventColour.copy(alpha = 0.6f), 4.dp), "Not coming")
        }
        Text("Tap a date to change it", color = c.muted, fontSize = 12.sp, fontFamily = body)
    }
}
