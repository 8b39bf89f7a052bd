package com.ralrazo.ui.screens.backgroundsync

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.device_mobile
import obnotor.composeapp.generated.resources.notebook_pen
import obnotor.composeapp.generated.resources.calendar_check
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.background.SyncedThing
import com.ralrazo.calendarsync.CalendarProvider
import com.ralrazo.calendarsync.SyncDirection
import com.ralrazo.ui.screens.calendarsync.logo
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The "WHAT SYNCS" block: a heading followed by one row per [SyncedThing]
 * that the background sync keeps current.
 *
 * Each row pairs the thing's icon with its [SyncedThing.label]. Account
 * ([SyncedThing.Account]) rows show the provider's own logo, read off the
 * [CalendarProvider], untinted; other rows are tinted with the accent colour
 * (`colors.accent`).
 */
@Composable
fun WhatSyncsList(
  things: List<SyncedThing>,
  modifier: Modifier = Modifier,
) {
  val colors = LocalCalendarColors.current
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {

    // A lineHeight of 22.sp, twice the 11.sp font size, keeps the heading's line spacing apart
    // from the rows below it.
    Text(
      text = "WHAT SYNCS",
      color = colors.muted,
      fontSize = 11.sp,
      fontWeight = FontWeight.Bold,
      fontFamily = LocalBodyFontFamily.current,
      letterSpacing = 1.4.sp,
      lineHeight = 22.sp,
    )

    // Rows appear in list order. An empty list shows only the heading.
    things.forEach { WhatSyncsRow(it) }
  }
}

/**
 * One row: the thing's icon then its label in `colors.text`. A non-account
 * [SyncedThing] icon is tinted with `colors.accent`; an account row shows its
 * provider's logo untinted (colorFilter null).
 */
@Composable
private fun WhatSyncsRow(thing: SyncedThing) {
  val colors = LocalCalendarColors.current
  // The 9.dp spacing sits between the 16.dp icon and the label.
  Row(
    horizontalArrangement = Arrangement.spacedBy(9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // contentDescription is null because the label beside the icon already names the row for
    // accessibility services.
    Image(
      painter = painterResource(icon(thing)),
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      // null for an account keeps the logo's own colours; everything
      // else is tinted with the accent colour.
      colorFilter = if (thing is SyncedThing.Account) null else ColorFilter.tint(colors.accent),
    )
    Text(
      text = thing.label,
      color = colors.text,
      fontSize = 13.sp,
      fontFamily = LocalBodyFontFamily.current,
      letterSpacing = 0.4.sp,
      lineHeight = 23.sp,
    )
  }
}

/** Icon for each [SyncedThing]; an [SyncedThing.Account] shows its provider's logo. */
private fun icon(thing: SyncedThing) = when (thing) {
  is SyncedThing.Account -> thing.provider.logo()
  // This `when` is an expression with no else branch, so the compiler requires every SyncedThing
  // case to be covered, and a new kind needs an icon here.
  SyncedThing.PhoneCalendar -> Res.drawable.device_mobile
  SyncedThing.Notes -> Res.drawable.notebook_pen
  SyncedThing.Invites -> Res.drawable.calendar_check
}

// --- Preview fixtures ------------------------------------------------------

/** Sample data for the preview. */
val PREVIEW_SYNCED_THINGS = listOf(
  SyncedThing.Account(CalendarProvider.Microsoft, SyncDirection.OneWay),
  SyncedThing.PhoneCalendar,
  SyncedThing.Invites,
)

// --- Previews --------------------------------------------------------------

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun WhatSyncsList_Preview() {
  // Colours here come from LightSandColors through LocalCalendarColors, so the preview matches
  // that palette instead of the local's default.
  CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
    WhatSyncsList(things = PREVIEW_SYNCED_THINGS)
  }
}
