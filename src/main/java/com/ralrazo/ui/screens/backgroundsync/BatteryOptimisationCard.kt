/*
 * Draws two cards for the background sync screen. One warns that battery optimisation may close
 * the app and offers a button whose click is handed to the caller. The other confirms that
 * optimisation is off. Both cards share the batteryCard modifier chain and the private text
 * helpers. Those helpers read colours and the body font from composition locals, so the caller
 * must provide them, as the preview does for colours.
 */
package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Kept in one value so the clip and the border use the same corners and the edge lines up with the
 * clipped fill.
 */
private val BatteryCardShape = RoundedCornerShape(12.dp)

@Composable
fun BatteryOptimisationCard(
    onTurnOff: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The warning card gets the danger colour as its border, while the confirmation card uses the
    // plain border colour.
    val colors = LocalCalendarColors.current

    Column(
        modifier = modifier.batteryCard(colors.surface, colors.danger),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        CardTitle("Turn Off Battery Optimisation")
        CardLine("Syncing this often makes some phones close Calendite in the background.\nWhen that happens, alarms may not ring.")
        TurnOffButton(onTurnOff)
        // Uses 8 instead of the default 4 so this hint sits further from the button above it.
        CardLine("On the next screen, find Calendite and choose not to optimise it.", topPadding = 8)
    }
}

@Composable
fun BatteryOptimisationOffCard(modifier: Modifier = Modifier) {
    val colors = LocalCalendarColors.current

    Row(
        modifier = modifier.batteryCard(colors.surface, colors.border),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 22dp filled circle around a 14dp check leaves a 4dp ring on each side. The icon has no
        // content description because the title beside it states the same thing.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(colors.statusOk),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CardTitle("Battery Optimisation Is Off")
            CardLine("Your phone will leave Calendite running.")
        }
    }
}

/**
 * Order matters: clip comes before background so the fill takes the rounded corners. The border
 * comes after and draws over the fill's edge. Padding comes last, so it spaces the content inside
 * the border rather than outside the card.
 */
private fun Modifier.batteryCard(surface: Color, edge: Color): Modifier {
    return this
        .fillMaxWidth()
        .clip(BatteryCardShape)
        .background(surface)
        .border(1.5.dp, edge, BatteryCardShape)
        .padding(horizontal = 13.dp, vertical = 12.dp)
}

@Composable
private fun CardTitle(text: String) {
    val colors = LocalCalendarColors.current
    val family = LocalBodyFontFamily.current
    Text(
        text = text,
        color = colors.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family,
        letterSpacing = 0.5.sp,
        lineHeight = 20.sp,
    )
}

@Composable
private fun CardLine(text: String, topPadding: Int = 4) {
    val colors = LocalCalendarColors.current
    val family = LocalBodyFontFamily.current
    Text(
        text = text,
        modifier = Modifier.padding(top = topPadding.dp),
        color = colors.muted,
        fontSize = 12.sp,
        fontFamily = family,
        letterSpacing = 0.5.sp,
        lineHeight = 17.5.sp,
    )
}

@Composable
private fun TurnOffButton(onClick: () -> Unit) {
    val colors = LocalCalendarColors.current
    val shape = RoundedCornerShape(10.dp)
    val family = LocalBodyFontFamily.current
    // The first padding sits before clip and clickable, so the 10dp gap above stays outside the
    // rounded, clickable area. The final vertical padding sits inside it, which makes the tap
    // target 9dp taller than the text on each side.
    Text(
        text = "Turn Off Battery Optimisation",
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.surface2)
            .border(1.dp, colors.border, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 9.dp),
        color = colors.text,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = family,
        letterSpacing = 0.5.sp,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun BatteryOptimisationCard_Preview() {
    // Only the colours are supplied, so LocalBodyFontFamily falls back to whatever default that
    // local has.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        BatteryOptimisationCard(onTurnOff = {})
    }
}
