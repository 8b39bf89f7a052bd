/*
 * Draws a tappable card that shows a boolean setting and reports the flipped value through
 * onChange, keeping no state of its own. Colors and the body font come from composition locals.
 * The preview supplies the color scheme through one of them.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.TickBox
import org.jetbrains.compose.ui.tooling.preview.Preview

// Card-style toggle row: a tick box beside a bold title and a muted caption.
@Composable
fun AddNewEventsCheck(
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved from the composition, so the palette is whatever an enclosing
    // CompositionLocalProvider supplies. The preview passes LightSandColors here.
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // One shape instance serves both clip and border, so the fill and the outline share the same
    // 11dp corners.
    val cardShape = RoundedCornerShape(11.dp)
    // Clip comes before background so the fill is rounded. Clickable comes before padding so the
    // padded area is also tappable. The lambda sends !checked, so true becomes false and the
    // reverse. The card only changes if the caller passes the new value back in.
    Row(
        modifier = modifier.fillMaxWidth().clip(cardShape).background(colors.surface)
            .border(1.dp, colors.accent, cardShape)
            .clickable(role = Role.Checkbox) { onChange(!checked) }
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Toggling is handled by the row's clickable above.
        TickBox(checked, "Add New Events To This Calendar")
        Column {
            Text(
                "Add New Events to This Calendar",
                color = colors.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
            )
            Text(
                "Each event can still choose for itself, from the External Calendar tile.",
                modifier = Modifier.padding(top = 2.dp),
                color = colors.muted,
                fontSize = 11.5.sp,
                fontFamily = font,
                lineHeight = 16.sp,
            )
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun AddNewEventsCheck_Preview() {
    // The no-op onChange means tapping the preview never changes what it shows.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        AddNewEventsCheck(checked = false, onChange = {})
    }
}
