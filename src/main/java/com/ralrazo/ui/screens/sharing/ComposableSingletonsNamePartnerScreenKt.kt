/*
 * Holds fixed composable lambdas in an object, so each is created once and can be reused. Two of
 * them render a SharingTitle heading. The rest render NamePartnerScreenContent or
 * WhoInvitedYouContent with fixed sample inputs and no-op callbacks.
 */
package com.ralrazo.ui.screens.sharing

import androidx.compose.runtime.Composable

// Shared composable lambdas used by NamePartnerScreen.
internal object `ComposableSingletons$NamePartnerScreenKt` {
    internal val whoInvitedYouTitle: @Composable () -> Unit = {
        SharingTitle("Who Invited You?")
    }

    internal val whoIsThisTitle: @Composable () -> Unit = {
        SharingTitle("Who Is This?")
    }

    /**
     * An empty name shows the content with nothing typed in.
     */
    internal val emptyNamePreview: @Composable () -> Unit = {
        NamePartnerScreenContent(
            name = "",
            onNameChange = {},
            onDone = {}
        )
    }

    internal val namedPreview: @Composable () -> Unit = {
        NamePartnerScreenContent(
            name = "Robin",
            onNameChange = {},
            onDone = {}
        )
    }

    /**
     * Sets the JoiningGroup inviterOwnName to the same string as the typed name.
     */
    internal val inviterNamedPreview: @Composable () -> Unit = {
        WhoInvitedYouContent(
            name = "Jamie Lindqvist",
            onNameChange = {},
            onDone = {},
            joining = PairingFlowState.JoiningGroup(
                people = 25,
                inviterKey = "k",
                inviterOwnName = "Jamie Lindqvist"
            )
        )
    }

    /**
     * Passes people and inviterKey positionally and leaves out inviterOwnName.
     */
    internal val inviterUnnamedPreview: @Composable () -> Unit = {
        WhoInvitedYouContent(
            name = "",
            onNameChange = {},
            onDone = {},
            joining = PairingFlowState.JoiningGroup(25, "k")
        )
    }

    /**
     * Uses the same inputs as namedPreview.
     */
    internal val namedPreviewAlt: @Composable () -> Unit = {
        NamePartnerScreenContent(
            name = "Robin",
            onNameChange = {},
            onDone = {}
        )
    }
}
