/*
 * Holds one shared composable lambda that draws the bold 14sp delete-task label in the body font
 * family.
 */
package com.ralrazo.ui.screens.base_event.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily

/**
 * The lambda reads LocalBodyFontFamily when it runs, so each call site gets its own provided font.
 */
@Suppress("unused", "ktlint")
internal object ComposableSingletonsTaskSheetKt {
  // Row content of the "Delete Task" outlined button.
  val underDeleteTask: @Composable RowScope.() -> Unit =
    { Text("Delete Task", fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = LocalBodyFontFamily.current) }
}
