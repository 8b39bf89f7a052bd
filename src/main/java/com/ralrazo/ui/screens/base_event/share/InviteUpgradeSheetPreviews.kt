/*
 * Renders the upgrade sheet's body inside a Column with no-op redeem-code and dismiss callbacks.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

@Composable
private fun InviteUpgradeSheetPreview() {
    Column {
        InviteUpgradeBody(onRedeemCode = {}, onDismiss = {})
    }
}
