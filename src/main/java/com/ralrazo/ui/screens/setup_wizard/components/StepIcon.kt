/*
 * Shows a step icon: a 28 dp image tinted with colors.accent inside a 54 dp circle filled with
 * colors.accentBg, centred across the full width, with 14 dp of space below it.
 */
package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

import com.ralrazo.CalendarColors

@Composable
fun StepIcon(
    icon: DrawableResource,
    colors: CalendarColors,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before background makes the fill circular; the 54 dp box around a 28 dp image
        // leaves 13 dp of fill on each side.
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(colors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription makes accessibility services skip the image, and the tint
            // recolours the drawable with colors.accent while keeping its transparency.
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                colorFilter = ColorFilter.tint(colors.accent),
            )
        }
        // The spacer sits inside the column, so the 14 dp gap belongs to this component rather
        // than to the caller's layout.
        Spacer(modifier = Modifier.height(14.dp))
    }
}
