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
  var priorityLabelPreview: @Composable () -> Unit = @Composable {
      // Two marks are passed so the label renders with more than one mark. Black ink at scale 1f
      // gives a light-theme rendering, with 64 dp kept clear on the right.
      PriorityLabel(
          words = BlockWords(
              title = AnnotatedString("Volunteering"),
              range = "13:30 – 18:30",
              start = "13:30",
              place = "Corner Bookshop, 7 Sample Road",
              glyph = Res.drawable.calendar_days,
              marks = listOf(
                  BlockMark(Res.drawable.repeat, "Repeats"),
                  BlockMark(Res.drawable.alarm, "Alerts"),
              ),
          ),
          full = 244.dp,
          room = 244.dp - 64.dp,
          labelStart = 8.dp,
          height = 244.dp,
          oneLineOnly = false,
          ink = Color.Black,
          inter = LocalBodyFontFamily.current,
          scale = 1f,
      )
  }
  }
