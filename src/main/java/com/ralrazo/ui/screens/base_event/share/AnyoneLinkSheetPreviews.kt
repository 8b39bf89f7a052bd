/*
 * Renders the anyone-link sheet with two fixed allowances that differ only in how many invites
 * were sent.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import com.ralrazo.entitlements.InvitePool
import com.ralrazo.sharing.eventlink.InviteAllowance
import kotlinx.datetime.LocalDate

@Composable
private fun AnyoneLinkSheetPreviewA() {
    // Sent 37 of a 150 limit, leaving 113 unsent.
    AnyoneLinkSheet(null, allowance = InviteAllowance(limit = 150, sent = 37, pool = InvitePool.Own, renewsOn = LocalDate(2026, 12, 1)), onContinue = {})
}

@Composable
private fun AnyoneLinkSheetPreviewB() {
    // Sent 147 of the same 150 limit, leaving only 3.
    AnyoneLinkSheet(null, allowance = InviteAllowance(limit = 150, sent = 147, pool = InvitePool.Own, renewsOn = LocalDate(2026, 12, 1)), onContinue = {})
}
