/*
 * Draws the settings screen as a rounded card of tappable rows, each of which navigates by
 * assigning a new value to the shared CalendarState's currentTab. SettingsScreen owns the layout
 * and decides which rows appear. SettingsItem draws one row with its label, optional detail,
 * chevron and divider. syncServerSummary turns the stored sync server value into the short text
 * shown under the Sync Server row.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.chevron_right
import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.Tab
import com.ralrazo.sharing.syncServerUrl
import com.ralrazo.sharing.relay.SyncServerChoice
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.MoreScreenHeader
import org.jetbrains.compose.resources.painterResource

@Composable
fun SettingsScreen(
    state: CalendarState,
) {
    val colors = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
    ) {
        HelpScreenTopic("screen.settings")
        MoreScreenHeader("Settings", null, topPadding = 24.dp)

        Spacer(Modifier.height(28.dp))

        // Clipping comes before background so the surface colour, and each row's click area, keeps
        // the 14dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface),
        ) {
            SettingsItem(
                label = "Setup Screen",
                detail = "Re-run the initial setup wizard",
                inter = inter,
            ) {
                // The wizard session is cleared before the tab switch, so the wizard screen is
                // opened only after this reset has run.
                SetupWizardSession.clear()
                state.currentTab = Tab.SetupWizard
            }
            // The Colours row is left out entirely while TitleColours.settings is null, so the
            // card then holds three rows instead of four.
            if (TitleColours.settings != null) {
                SettingsItem(label = "Colours", detail = "Learned colours and concepts", inter = inter) {
                    state.currentTab = Tab.Colours
                }
            }
            SettingsItem(label = "Other Names", detail = "What you call the people you share with", inter = inter) {
                state.currentTab = Tab.OtherNames
            }
            // The detail text is worked out again on every recomposition of this screen, so it
            // shows whatever sync server value is stored at that time.
            SettingsItem(label = "Sync Server", detail = syncServerSummary(), inter = inter) {
                state.currentTab = Tab.SyncServer
            }
        }
    }
}

private fun syncServerSummary(): String = when (val choice = SyncServerChoice.fromStored(syncServerUrl())) {
    is SyncServerChoice.Calendite -> "Calendite relay"
    is SyncServerChoice.SelfHosted -> choice.url.removePrefix("https://").removePrefix("http://")
    is SyncServerChoice.SameNetworkOnly -> "No server"
}

/**
 * Detail defaults to null, and a null detail leaves the row with only its label line.
 */
@Composable
private fun SettingsItem(
    label: String,
    detail: String? = null,
    inter: FontFamily,
    onClick: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    Column {
        // Padding is applied after clickable, so the touch target includes the 16dp by 14dp
        // padding around the text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The weight makes the text column take all the width the chevron leaves, keeping the
            // chevron at the row's end even when the text is long.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    color = colors.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = inter,
                )
                if (detail != null) {
                    Text(
                        text = detail,
                        color = colors.muted,
                        fontSize = 12.sp,
                        fontFamily = inter,
                    )
                }
            }
            Image(
                painter = painterResource(Res.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                colorFilter = ColorFilter.tint(colors.faint),
            )
        }
        // Every row gets a divider, including the last one in the card, and the divider is inset
        // to line up with the text rather than the card's edge.
        HorizontalDivider(
            modifier = Modifier.padding(start = 16.dp),
            thickness = 0.5.dp,
            color = colors.divider,
        )
    }
}
