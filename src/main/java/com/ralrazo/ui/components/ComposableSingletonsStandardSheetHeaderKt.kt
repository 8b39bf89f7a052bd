/*
 * Holds a preview lambda that stacks two StandardSheetHeader samples in a padded, top-aligned
 * column so both variants can be compared together.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$StandardSheetHeaderKt` {
    internal val sheetHeadersPreview: @Composable () -> Unit = @Composable {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The first header leaves onBack at its default, unlike the second one.
            StandardSheetHeader(title = "Event Links", eyebrow = "Team Standup")
            Spacer(Modifier.height(24.dp))
            // An empty onBack lambda exercises the back-action parameter, but invoking it has no
            // effect.
            StandardSheetHeader(title = "Phone Call", eyebrow = "Team Standup · Alert", onBack = {})
        }
    }
}
