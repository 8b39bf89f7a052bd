/*
 * Lays out a fixed sample of the calendar sync screen: a title, an accounts block built from
 * preview state, and a device section holding one toggle row. The lambda is stored in an object
 * property, so it is created once and can be used wherever a no-argument composable is expected.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.calendarsync.SyncSectionLabel
import com.ralrazo.ui.screens.calendarsync.ConnectAccountsBlock
import com.ralrazo.ui.screens.calendarsync.previewAccountsState

internal object `ComposableSingletons$CalendarSyncScreenKt` {
  // Static sample content of the calendar sync screen with connected accounts.
  internal val calendarSyncPreview: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
					Text(text = "Calendar Sync", color = lightSandColors.text, fontSize = 38.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start)
					Spacer(modifier = Modifier.height(20.dp))
					// A plain local rather than a remembered value, so this state is rebuilt on
					// every recomposition.
					val state: CalendarAccountsState = previewAccountsState(true)
					// The tag factory passes the name as both of the first two arguments; for
					// example, "Work" gives EventTag.fixed("Work", "Work", colour).
					ConnectAccountsBlock(state, emptyList(), { name: String, colour: Colour -> EventTag.fixed(name, name, colour) })
					Spacer(modifier = Modifier.height(26.dp))
					SyncSectionLabel("This device")
					// Clip comes before background so the surface colour is drawn inside the 14dp
					// rounded corners. Swapping them would paint square corners.
					Column(modifier = Modifier.fillMaxWidth().clip(shape = RoundedCornerShape(14.dp)).background(color = lightSandColors.surface), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
						// The empty lambda means any call the row makes through it has no effect
						// in this sample.
						SyncToggleRow("Import From Device Calendar", "Brings in the events from your phone's calendar", true, {}, FontFamily.Default)
					}
				}
			}
}
