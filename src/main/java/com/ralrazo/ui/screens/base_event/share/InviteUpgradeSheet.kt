/*
 * Shows a bottom sheet telling the user that sending event invites needs the minimum tier of
 * Feature.EventInvites, and offers to redeem a code or cancel. InviteUpgradeSheet puts
 * InviteUpgradeBody inside AppBottomSheet and passes the same onDismiss to both, so a swipe-away
 * and the Cancel button reach the same callback. The body takes its colours and font from
 * composition locals.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.entitlements.Feature
import com.ralrazo.ui.screens.calendarsync.SheetHeading
import com.ralrazo.ui.screens.calendarsync.SyncSheetBody
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet

import org.jetbrains.compose.ui.tooling.preview.Preview

/** Bottom sheet shown when sending invites needs a higher tier; offers redeeming a code instead. */
@Composable
fun InviteUpgradeSheet(
    onRedeemCode: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(onDismiss = onDismiss) {
        InviteUpgradeBody(onRedeemCode = onRedeemCode, onDismiss = onDismiss)
    }
}

@Composable
fun InviteUpgradeBody(
    onRedeemCode: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // The heading and text read the tier's name and monthly invite count, so they change along
    // with whatever tier that feature requires.
    val tier = Feature.EventInvites.minimumTier
    SyncSheetBody {
        SheetHeading(
            eyebrow = "UPGRADE",
            title = "Inviting Needs ${tier.displayName}",
        )
        Text(
            "Sending an event to people is part of ${tier.displayName}, with " +
                "${tier.monthlyInvites} invites a month. Opening an invite someone sends " +
                "you is free.",
            color = c.muted,
            fontSize = 13.5.sp,
            lineHeight = 21.sp,
            fontFamily = inter,
            modifier = Modifier.padding(bottom = 18.dp),
        )
        Text(
            "If somebody has sent you a code, you can use it now.",
            color = c.text,
            fontSize = 13.sp,
            fontFamily = inter,
        )
        // This button calls only onRedeemCode and never onDismiss, so whether the sheet closes is
        // up to that callback.
        PrimaryButton("Redeem A Code", c, inter, onClick = onRedeemCode)
        SecondaryButton("Cancel", c, inter, onClick = onDismiss)
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun InviteUpgradeBody_Preview() {
    // The preview supplies only the colours, so the font comes from whatever LocalBodyFontFamily
    // yields without a provider.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        InviteUpgradeBody(onRedeemCode = {}, onDismiss = {})
    }
}
