package com.ralrazo.ui.components.inputs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.adaptive.clickable
import kotlinx.datetime.TimeZone

// Footer of the time picker: the swap button, the zone names,
// the optional sunlight note and the caller's buttons.
@Composable private fun ZoneFooter(
    dialZone: TimeZone,
    borderZone: TimeZone,
    sunlightNote: String?,
    onSwitch: () -> Unit,
    onChooseZone: () -> Unit,
    buttons: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .helpTopic("time.swap")
                    .border(1.dp, colors.accent, CircleShape)
                    .clickable(onClick = onSwitch)
                    .testTag("SwitchClocks"),
                contentAlignment = Alignment.Center,
            ) {
                // The box has no text, so this description is what accessibility services read for
                // the swap button.
                Icon(
                    imageVector = Icons.Outlined.SwapVert,
                    contentDescription = "Switch clocks",
                    tint = colors.accent,
                    modifier = Modifier.size(16.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The weight makes this column take whatever width remains after the 30dp button and
            // the 8dp gap, so the button never shrinks.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = dialZone.id,
                    color = colors.text,
                    fontSize = 11.5.sp,
                    fontFamily = font,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .helpTopic("time.zone")
                        .clickable(onClick = onChooseZone)
                        .testTag("ChooseZone"),
                )
                // This opens the same zone chooser as the line above, but only the first line has
                // the "ChooseZone" tag, so tests find that tag on one node.
                Text(
                    text = "Border: ${borderZone.id}",
                    color = colors.muted,
                    fontSize = 11.5.sp,
                    fontFamily = font,
                    modifier = Modifier
                        .helpTopic("time.zone")
                        .clickable(onClick = onChooseZone),
                )
                // The spacer sits inside the check so that no 2dp gap is left when there is no
                // sunlight note.
                if (sunlightNote != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "Border sunlight at $sunlightNote",
                        color = colors.faint,
                        fontSize = 10.5.sp,
                        fontFamily = font,
                        modifier = Modifier.testTag("BorderSunlightNote"),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // CenterEnd puts the caller's buttons at the end edge, which is the right side in
        // left-to-right layouts and the left side in right-to-left ones.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            buttons()
        }
    }
}
