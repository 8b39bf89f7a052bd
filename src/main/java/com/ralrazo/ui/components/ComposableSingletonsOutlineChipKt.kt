/*
 * Stacks two OutlineChip samples in a Column with 16 dp padding and 12 dp spacing; one is
 * text-only and one has a leading calendar icon, and both click handlers do nothing.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsOutlineChipKt {
  internal val outlineChipLambda: @Composable () -> Unit = {
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // No leadingIcon is passed here, so OutlineChip's default applies.
      OutlineChip(
        text = "+ Add Tag",
        onClick = {  }
      )
      OutlineChip(
        text = "Change Date",
        leadingIcon = Icons.Outlined.CalendarMonth,
        onClick = {  }
      )
    }
  }
}
