/*
 * Shows the rule-loop notice for the loop returned by previewLoop() inside a padded, colored box;
 * tapping see-why does nothing.
 */
package com.ralrazo.ui.new_event

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.lightSandColors

@Composable
private fun RuleLoopSheetPreview() {
    // The notice sits at the top start, inset 14 dp, over the surface2 color of lightSandColors.
    Box(Modifier.background(lightSandColors.surface2).padding(14.dp), contentAlignment = Alignment.TopStart) {
        RuleLoopNotice(loop = previewLoop(), onSeeWhy = {})
    }
}
