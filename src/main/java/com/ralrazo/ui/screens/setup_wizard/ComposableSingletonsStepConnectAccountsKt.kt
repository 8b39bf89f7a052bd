/*
 * Defines two previews of the account-connection step that differ only in the flag given to
 * previewAccountsState; each passes the light sand colours, the default and serif fonts, an empty
 * list, a tag factory and a no-op callback.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.ui.screens.calendarsync.previewAccountsState

/**
 * The tag factory hands the given name to EventTag.fixed twice, together with the colour.
 */
internal val stepConnectAccountsPreview = @Composable {
    StepConnectAccounts(
        lightSandColors,
        FontFamily.Default,
        FontFamily.Serif,
        previewAccountsState(false),
        emptyList(),
        { name, colour -> EventTag.fixed(name, name, colour) },
        {},
    )
}

// Same as above, with the preview accounts state built from `true`.
internal val stepConnectAccountsPreviewVariant = @Composable {
    StepConnectAccounts(
        lightSandColors,
        FontFamily.Default,
        FontFamily.Serif,
        previewAccountsState(true),
        emptyList(),
        { name, colour -> EventTag.fixed(name, name, colour) },
        {},
    )
}
