package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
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
import com.ralrazo.data.EventRepository
import com.ralrazo.data.location.LiveLocation
import com.ralrazo.localCalendarColors
import com.ralrazo.location.rememberLiveLocationReader
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.adaptive.handCursor

@Composable
private fun FollowLocationToggleItem(repository: EventRepository, inter: FontFamily) {
    val reader = rememberLiveLocationReader()
    // When no live location reader is available, nothing is drawn, not even the divider.
    if (!reader.isAvailable) return

    val colors = localCalendarColors.current
    // Starts from the stored follow setting.
    var following by remember { mutableStateOf(LiveLocation.following) }

    // Remembered against repository and reader, so the row click and the Switch share one handler
    // and it is rebuilt only when either changes.
    val toggle = remember(repository, reader) {
        { wanted: Boolean ->
            LiveLocation.following = wanted
            // The stored setting and the local state the Switch reads are set together, so they
            // agree after each toggle.
            following = wanted
            if (wanted) {
                // Only switching on pulls the current location into the repository; switching off
                // leaves earlier synced data unchanged.
                repository.syncFromLiveLocation(reader.current())
            }
        }
    }

    Column(modifier = Modifier) {
        // The whole row flips the current value, so tapping the label acts like tapping the
        // Switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggle(!following) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight lets the labels take the leftover width, keeping the Switch at the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Follow My Location",
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                Text(
                    text = "Sunrise, sunset and prayer times follow your phone",
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = inter,
                )
            }
            Switch(
                checked = following,
                onCheckedChange = toggle,
                modifier = Modifier.handCursor(),
                colors = SwitchDefaults.colors(
                    checkedTrackColor = colors.accent,
                    uncheckedTrackColor = colors.surface2,
                ),
            )
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}
