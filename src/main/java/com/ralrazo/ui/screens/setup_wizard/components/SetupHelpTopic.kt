package com.ralrazo.ui.screens.setup_wizard.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.help.HelpButton

/**
 * The help button riding at the top end of the step's content. Needs BoxScope for align; call it
 * after the content so it draws over it.
 */
@Composable
fun BoxScope.SetupHelpTopic() {
    HelpButton(Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 10.dp))
}
