/*
 * Renders the setup-wizard step where the user links calendar accounts. A scrolling column stacks
 * an icon, a two-part heading and a subtitle naming the offered providers, then hands the actual
 * connect controls to ConnectAccountsBlock along with the account state, the tags and the
 * tag-creation callback. A footnote follows. When inlineButtons is true, a primary button comes
 * last; it calls onFinish and offers a skip label while accounts.accounts is empty. Two previews
 * draw the step on the light sand palette, once disconnected and once connected.
 */
package com.ralrazo.ui.screens.setup_wizard

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.link_2

import com.ralrazo.CalendarColors
import com.ralrazo.LightSandColors
import com.ralrazo.LocalCalendarColors
import com.ralrazo.calendarsync.CalendarAccountsState
import com.ralrazo.calendarsync.offeredProviderNames
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.screens.calendarsync.ConnectAccountsBlock
import com.ralrazo.ui.screens.setup_wizard.components.PrimaryButton
import com.ralrazo.ui.screens.setup_wizard.components.StepHeading
import com.ralrazo.ui.screens.setup_wizard.components.StepIcon
import com.ralrazo.ui.screens.setup_wizard.components.StepSubtitle

/** Setup wizard step for connecting calendar accounts. */
@Composable
fun StepConnectAccounts(
    colors: CalendarColors,
    inter: FontFamily,
    headerFont: FontFamily,
    accounts: CalendarAccountsState,
    tags: List<EventTag>,
    onCreateTag: (String, Colour) -> EventTag,
    onFinish: () -> Unit,
    inlineButtons: Boolean = true,
    /** Hoisted so callers can control the scroll position. */
    scrollState: ScrollState = rememberScrollState(),
) {
    // Because verticalScroll comes before padding, the padding lies inside the scrolled content
    // and scrolls with it. The scroll state comes from the caller when one is supplied.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StepIcon(Res.drawable.link_2, colors)
        StepHeading("Connect Your\n", "Accounts", "", colors, headerFont)
        // The provider list in this sentence comes from offeredProviderNames() at composition time
        // rather than from fixed text.
        StepSubtitle(
            "Connect ${offeredProviderNames()}. Choose One Way to bring their " +
                "events in, or Both Ways to send yours back too.",
            colors, inter,
        )
        Spacer(Modifier.height(18.dp))

        // The button further down reads the same accounts object passed here, so its label follows
        // the accounts list that this block works with.
        ConnectAccountsBlock(
            accounts,
            tags,
            onCreateTag,
            "Connected",
        )

        // Note shown under whatever connect UI is showing.
        Text(
            "You can change any of this later in More → Calendar sync.",
            color = colors.faint, fontSize = 12.sp, fontFamily = inter,
            modifier = Modifier.padding(start = 2.dp, top = 18.dp),
            lineHeight = 19.sp,
        )

        // When inlineButtons is false, this step draws no button and never calls onFinish itself.
        if (inlineButtons) {
            // Label depends on whether any account is connected yet.
            PrimaryButton(if (accounts.accounts.isEmpty()) "Skip, I Don't Use One" else "Continue", colors, inter, onClick = onFinish)
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepConnectAccounts_Preview() {
    // The colors argument below is read back from this local, so the step and anything reading
    // LocalCalendarColors share one palette.
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        // The tag callback ignores its name and colour and returns a default EventTag. Only the
        // connected flag differs from the second preview.
        StepConnectAccounts(colors = LocalCalendarColors.current, inter = FontFamily.Default, headerFont = FontFamily.Default, accounts = com.ralrazo.ui.screens.calendarsync.previewAccountsState(connected = false), tags = emptyList(), onCreateTag = { _, _ -> EventTag() }, onFinish = {})
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun StepConnectAccounts_Connected_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        StepConnectAccounts(colors = LocalCalendarColors.current, inter = FontFamily.Default, headerFont = FontFamily.Default, accounts = com.ralrazo.ui.screens.calendarsync.previewAccountsState(connected = true), tags = emptyList(), onCreateTag = { _, _ -> EventTag() }, onFinish = {})
    }
}
