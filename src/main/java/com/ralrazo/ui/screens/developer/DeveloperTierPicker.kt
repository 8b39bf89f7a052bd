/*
 * Shows a developer dropdown for choosing the subscription tier. The parameterless overload reads
 * the current tier from AppTier, passes picks to AppTier::set, and shows a muted note below the
 * dropdown. The stateless overload builds one option per Tier, showing its name and a computed
 * summary of what it unlocks. The preview supplies the colours that the note reads.
 */
package com.ralrazo.ui.screens.developer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview

import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.entitlements.AppTier
import com.ralrazo.entitlements.Entitlements
import com.ralrazo.entitlements.Feature
import com.ralrazo.entitlements.Tier
import com.ralrazo.ui.components.inputs.DropdownField
import com.ralrazo.ui.components.inputs.DropdownOption

/**
 * Developer picker that switches the device's subscription tier in place.
 */
@Composable
fun DeveloperTierPicker(modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Passes the tier read from AppTier as the selection and forwards each pick to
        // AppTier::set.
        DeveloperTierPicker(
            selected = AppTier.current(),
            onSelect = AppTier::set,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Sharing stays unlocked at any tier while sharing_without_signup is on.",
            color = LocalCalendarColors.current.muted,
            fontSize = 12.sp,
        )
    }
}

@Composable
fun DeveloperTierPicker(
    selected: Tier,
    onSelect: (Tier) -> Unit,
) {
    // Options follow Tier.entries order, so the dropdown lists tiers in declaration order.
    val options = Tier.entries.map { tier ->
        DropdownOption(
            value = tier,
            label = tier.displayName,
            example = tier.summary(),
        )
    }
    DropdownField(
        label = "SUBSCRIPTION TIER",
        options = options,
        selected = selected,
        onSelect = onSelect,
    )
}

private fun Tier.summary(): String {
    // Builds an Entitlements for this tier and counts the features it allows.
    val unlocked = Feature.entries.count { Entitlements(this).allows(it) }
    // A limit of zero is shown as "no sharing" rather than "up to 0 people".
    val sharing = if (sharedMemberLimit == 0) "no sharing" else "up to $sharedMemberLimit people"
    val invites = if (monthlyInvites == 0) "no invites" else "$monthlyInvites invites a month"
    // With six features, four allowed, a limit of 3 and no invites, this gives "4 of 6 features,
    // up to 3 people, no invites".
    return "$unlocked of ${Feature.entries.size} features, $sharing, $invites"
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DeveloperTierPicker_Preview() {
    // The note reads LocalCalendarColors.current, so the preview provides the light sand palette.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        DeveloperTierPicker()
    }
}
