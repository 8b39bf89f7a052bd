/*
 * Renders two full-screen upgrade prompts, one for starting a shared calendar and one for using
 * the calendar in a browser. Each names the minimum tier its feature requires and offers to redeem
 * a code or go back. Both screens read colours and fonts from composition locals and take the tier
 * from the matching Feature entry. They build the same top-to-bottom column: a heading, an
 * explanation, a checklist drawn by Included, a note, the PrimaryAction button and a back link
 * pinned to the bottom. Neither screen holds state, since both callbacks go straight to click
 * handlers and navigation is left to the caller.
 */
package com.ralrazo.ui.screens.entitlements

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.entitlements.Feature
import com.ralrazo.ui.adaptive.clickable

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Tells the user that starting a shared calendar needs the minimum tier of
 * [Feature.CalendarSharing], and offers to redeem a code instead.
 */
@Composable
fun UpgradeToShareScreen(
    onRedeemCode: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val serif = LocalHeaderFontFamily.current
    // The tier is read on every composition, so the heading and both sentences that interpolate
    // tier.displayName always show the same name.
    val tier = Feature.CalendarSharing.minimumTier

    // Background comes before the insets and padding, so the colour fills the whole screen,
    // including behind the navigation bar. The 24dp side padding is applied inside that, so on a
    // 360dp-wide screen the text gets 312dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Sharing Needs ${tier.displayName}",
            color = colors.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = serif,
        )

        Spacer(Modifier.height(10.dp))
        Text(
            text = "Starting a shared calendar is part of ${tier.displayName}. Everyone " +
                "you share with is on it too, so only one of you needs the plan.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = inter,
        )

        Spacer(Modifier.height(24.dp))

        // The three benefit lines are fixed strings and do not change with the tier. Each Included
        // call draws one row, so adding or dropping a benefit is a single call.
        Included("A calendar kept live on both your phones", inter)
        Included("Connected calendars kept in sync, both ways", inter)
        Included("Everyone you share with gets the same, at no extra cost", inter)

        Spacer(Modifier.height(26.dp))
        Text(
            text = "${tier.displayName} is not on sale yet. For now it is given rather " +
                "than bought, so if somebody has sent you a code you can use it here.",
            color = colors.text,
            fontSize = 14.sp,
            fontFamily = inter,
        )

        Spacer(Modifier.height(18.dp))
        // The tap only invokes onRedeemCode, so where the code is actually entered depends on the
        // caller.
        PrimaryAction("Redeem A Code", onClick = onRedeemCode, inter = inter)

        Spacer(Modifier.height(22.dp))
        Text(
            text = "You do not need a plan to accept an invitation. If somebody shares " +
                "their calendar with you, scanning their code works today.",
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = inter,
        )

        // Inside the Column this weighted spacer takes whatever height the items above leave over,
        // which pushes the Go Back row to the bottom edge. If nothing is left over it gets zero
        // height and the row follows directly after the text.
        Spacer(Modifier.weight(1f))
        // clickable comes before padding, so the 10dp above and below the label is part of the tap
        // area rather than just the text itself.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onBack)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Go Back",
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
        }
    }
}

/**
 * Tells the user that using the calendar in a browser needs the minimum tier of
 * [Feature.LinkedDevices], and offers to redeem a code instead.
 */
@Composable
fun UpgradeToLinkScreen(
    onRedeemCode: () -> Unit,
    onBack: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    // Same layout as the sharing screen but keyed to Feature.LinkedDevices, and it ends without
    // the note about accepting invitations.
    val tier = Feature.LinkedDevices.minimumTier

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header font is read inline here rather than through a local val, which gives the
        // same result as in the sharing screen.
        Text(
            text = "Linking Needs ${tier.displayName}",
            color = colors.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalHeaderFontFamily.current,
        )

        Spacer(Modifier.height(10.dp))
        Text(
            text = "Using your calendar in a browser is part of ${tier.displayName}. " +
                "Anything you have already linked keeps working.",
            color = colors.muted,
            fontSize = 14.sp,
            fontFamily = inter,
        )

        Spacer(Modifier.height(24.dp))

        Included("Your calendar in any browser, kept live with this phone", inter)
        Included("Lock or unlink any of them from here", inter)
        Included("Connected calendars kept in sync", inter)

        Spacer(Modifier.height(26.dp))
        Text(
            text = "${tier.displayName} is not on sale yet. For now it is given rather " +
                "than bought, so if somebody has sent you a code you can use it here.",
            color = colors.text,
            fontSize = 14.sp,
            fontFamily = inter,
        )

        Spacer(Modifier.height(18.dp))
        PrimaryAction("Redeem A Code", onClick = onRedeemCode, inter = inter)

        // The spacer pins the back link to the bottom just as in the sharing screen, taking zero
        // height when the content fills the column.
        Spacer(Modifier.weight(1f))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onBack)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "Go Back",
                color = colors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = inter,
            )
        }
    }
}

/**
 * Draws one checklist row: a 17dp check mark beside body text, 10dp apart. Top alignment keeps the
 * icon level with the first line when a long entry wraps.
 */
@Composable
private fun Included(text: String, inter: FontFamily) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null description means accessibility services read only the row's text, treating the
        // tick as decoration.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = colors.accent,
        )
        Text(text = text, color = colors.text, fontSize = 14.sp, fontFamily = inter)
    }
}

/**
 * clip comes before background and clickable, so both the fill and the clickable area are rounded
 * with 11dp corners. The 14dp vertical padding is applied last, so it sits inside the tappable
 * area.
 */
@Composable
private fun PrimaryAction(label: String, onClick: () -> Unit, inter: FontFamily) {
    val colors = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(colors.accent)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // The label uses colors.bg on the colors.accent fill, the reverse of the screen's text on
        // background, so the button reads as the main action.
        Text(
            text = label,
            color = colors.bg,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = inter,
        )
    }
}
// region Previews

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun UpgradeToShareScreen_Preview() {
    // Only the colour palette is overridden for the preview, and the callbacks are empty because
    // taps have nothing to navigate to here.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        UpgradeToShareScreen(
            onRedeemCode = {},
            onBack = {},
        )
    }
}

// endregion
