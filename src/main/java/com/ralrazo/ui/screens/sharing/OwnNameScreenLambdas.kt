/*
 * Three stateless composable lambdas draw the own-name sharing screen and its title from
 * hard-coded strings. Every callback is empty, so typing or tapping changes nothing.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

/**
 * Composable lambdas that render [OwnNameScreen] and its title with fixed sample values
 * and no-op callbacks.
 */
internal object OwnNameScreenLambdas {
    /**
     * An empty name with the general lead text.
     */
    val ownNameScreenLambda: @Composable () -> Unit = {
        OwnNameScreen(
            name = "",
            lead = "Everyone you share with sees this name on your events.",
            onNameChange = {},
            onContinue = {},
            onNotNow = {},
        )
    }
    val sharingTitleLambda: @Composable () -> Unit = { SharingTitle(text = "What Should People Call You?") }
    /**
     * A prefilled name with a group-specific lead.
     */
    val ownNameScreenSamLambda: @Composable () -> Unit = {
        OwnNameScreen(
            name = "Robert",
            lead = "Everyone in Sam's group sees this name on your events.",
            onNameChange = {},
            onContinue = {},
            onNotNow = {},
        )
    }
}
