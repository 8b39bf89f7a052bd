/*
 * Holds shared composable lambdas for folding cards: empty content slots, a placeholder rule-card
 * body, and a preview that stacks two FoldingCard calls in a padded column. The preview keeps one
 * remembered flag that only the second card reads and toggles; the first card is fixed at false
 * and has an empty body.
 */
package com.ralrazo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsFoldingCard {
internal val ruleCardPlaceholder: @Composable ColumnScope.() -> Unit = {
    Text("The rule card goes here.")
}
internal val emptyRowContent: @Composable RowScope.() -> Unit = {
}
internal val foldingCardsPreview: @Composable () -> Unit = {
    var open by remember { mutableStateOf(true) }
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Using emptyCardContent, which is declared further down, works because this lambda body
        // runs only at composition, after the object is initialized.
        FoldingCard("Time", false, {}, summary = "Not set", content = emptyCardContent)
        // The click lambda flips the remembered flag, so this card's second argument alternates on
        // each call, starting from true.
        FoldingCard("When", open, { open = !open }, summary = "Every Saturday", summaryIsSet = true, content = ruleCardPlaceholder)
    }
}
internal val emptyCardContent: @Composable ColumnScope.() -> Unit = {
}
}
