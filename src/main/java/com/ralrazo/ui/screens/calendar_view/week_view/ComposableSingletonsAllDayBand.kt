/*
 * Preview that renders two all-day event instances in an AllDayStrip inside a horizontally
 * scrolling box, with the strip's colours, font and theme taken from the current composition
 * locals.
 */
package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data_classes.hours

internal object ComposableSingletonsAllDayBand {
  @JvmField
  var allDayStripPreview: @Composable () -> Unit = @Composable {
      // One ScrollState both drives the Box's horizontal scrolling and is passed to the strip, so
      // the strip sees the same offset.
      val scroll = rememberScrollState()
      val paneWidth = 320.dp
      // Both instances get 0 as their third argument and a 24-hour duration.
      val instances = listOf(
          previewEventInstance("preview-allday", "Team off-site", 0, duration = hours(24)),
          previewEventInstance("preview-allday-2", "Bin Day", 0, duration = hours(24)),
      )
      androidx.compose.foundation.layout.Box(Modifier.horizontalScroll(scroll)) {
          // The tap handler ignores both arguments.
          AllDayStrip(
              instances = instances,
              paneWidth = paneWidth,
              scrollState = scroll,
              density = LocalDensity.current,
              colors = LocalCalendarColors.current,
              inter = LocalBodyFontFamily.current,
              theme = LocalCalendarThemeMode.current,
              onTap = { _, _ -> },
          )
      }
  }
  }
