package com.ralrazo.ui.screens.calendar_view.week_view

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.alarm
import obnotor.composeapp.generated.resources.calendar_days
import obnotor.composeapp.generated.resources.repeat

import com.ralrazo.LocalBodyFontFamily

// Preview composable only.
internal object ComposableSingletonsBlockContents {
  @JvmField
  var lambda: @Composable () -> Unit = @Composable {
      // Two marks are passed so the label renders with more than one mark. dark set to false, a
      // black accent and alpha 1f give an opaque light-theme rendering.
      PriorityLabel(
          words = BlockWords(
              title = AnnotatedString("Volunteering"),
              time = "13:30 – 18:30",
              timeStart = "13:30",
              place = "Corner Bookshop, 7 Sample Road",
              icon = Res.drawable.calendar_days,
              marks = listOf(
                  BlockMark(Res.drawable.repeat, "Repeats"),
                  BlockMark(Res.drawable.alarm, "Alerts"),
              ),
          ),
          width = 244.dp,
          height = 244.dp,
          padding = 8.dp,
          rightReserve = 64.dp,
          dark = false,
          accentColor = Color.Black,
          inter = LocalBodyFontFamily.current,
          alpha = 1f,
      )
  }
  }
