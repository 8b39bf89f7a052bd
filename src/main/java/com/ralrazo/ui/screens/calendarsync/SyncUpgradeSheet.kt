/*
 * Shows a bottom sheet telling the user which tier a feature needs, and that this tier is given
 * rather than bought. The body text joins a phrase from whatThisNeeds with the feature's minimum
 * tier name. Whether onRedeemCode is null picks the ending. With a callback the sheet offers
 * Redeem A Code and Cancel. Without one it points to More → Calendar sync and offers only Got It.
 */
package com.ralrazo.ui.screens.calendarsync

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.entitlements.Feature
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.SecondaryButton
import com.ralrazo.ui.sheets.AppBottomSheet

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Explains which tier a feature needs. That tier is not on sale, so the way in is to redeem a code.
 */
@Composable
fun SyncUpgradeSheet(feature: Feature, onRedeemCode: (() -> Unit)?, onDismiss: () -> Unit) {
    val colours = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // For ConnectedCalendarSync, the body reads "Connecting a calendar account is part of X",
    // where X is the displayName of that feature's minimum tier.
    val tier = feature.minimumTier
    AppBottomSheet(onDismiss = onDismiss) {
        SyncSheetBody {
            SheetHeading(eyebrow = "UPGRADE", title = "Needs ${tier.displayName}")

            Text(
                text = "${whatThisNeeds(feature)} is part of ${tier.displayName}. " +
                    "${tier.displayName} is not on sale yet, so for now it is given rather than bought.",
                color = colours.muted,
                fontSize = 13.5.sp,
                fontFamily = font,
                lineHeight = 21.sp,
                modifier = Modifier.padding(bottom = 18.dp),
            )

            // With a null callback there is no redeem button, and the else branch names the screen
            // where a code can be redeemed instead.
            if (onRedeemCode != null) {
                Text(
                    text = "If somebody has sent you a code, you can use it now.",
                    color = colours.text,
                    fontSize = 13.sp,
                    fontFamily = font,
                )
                PrimaryButton(
                    label = "Redeem A Code",
                    colors = colours,
                    inter = font,
                    onClick = onRedeemCode,
                )
                // Cancel here and Got It below both only call onDismiss, the same callback
                // AppBottomSheet receives.
                SecondaryButton(text = "Cancel", colors = colours, inter = font, onClick = onDismiss)
            } else {
                Text(
                    text = "You can redeem a code, once you have one, from More → Calendar sync.",
                    color = colours.text,
                    fontSize = 13.sp,
                    fontFamily = font,
                )
                PrimaryButton(label = "Got It", colors = colours, inter = font, onClick = onDismiss)
            }
        }
    }
}

/**
 * Any feature other than the two listed falls back to "This", giving "This is part of X" in the
 * body text.
 */
private fun whatThisNeeds(feature: Feature): String = when (feature) {
    Feature.ConnectedCalendarSync -> "Connecting a calendar account"
    Feature.TwoWaySync -> "Sending events back to a connected calendar"
    else -> "This"
}

/**
 * Passes an empty redeem lambda so that the branch with the Redeem A Code and Cancel buttons is
 * the one rendered.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun SyncUpgradeSheet_WithRedeem_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        SyncUpgradeSheet(Feature.ConnectedCalendarSync, onRedeemCode = {}, onDismiss = {})
    }
}
