package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.CalendarState
import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.logger.viewer.LocalLogsViewerHost
import com.ralrazo.sharing.linkedDevicesAvailable
import com.ralrazo.sharing.storage.SharingStores
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.linkeddevices.linkedDevicesSummary
import kotlin.time.Clock
import org.layeredencryption.platformCryptoProvider

// Lays out the settings screen from its heading, sections and linked-devices summary.
@Composable
fun MoreScreen(state: CalendarState) {
    val colors = localCalendarColors.current
    val inter = localBodyFontFamily.current
    val headerFont = localHeaderFontFamily.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeadingWithHelp { headingContent(colors, headerFont) }

        Spacer(Modifier.height(28.dp))

        SettingsListSection { firstSection(state, inter) }

        Spacer(Modifier.height(16.dp))

        SettingsListSection { secondSection(inter, state) }

        Spacer(Modifier.height(16.dp))
        SettingsListSection { thirdSection(inter, state) }

        // produceState sits inside this check, so the store is opened and the summary loaded only
        // when linked devices are available.
        if (linkedDevicesAvailable) {
            // Starts with a placeholder label and is replaced once the summary has been loaded.
            val summary = produceState(initialValue = "Your computers") {
                val store = SharingStores.ownDevices(platformCryptoProvider())
                // The time is read once, when the producer starts. Because produceState has no
                // keys, recomposition does not reload the summary; it reloads only after this
                // block leaves and re-enters composition.
                value = linkedDevicesSummary(store, Clock.System.now().toEpochMilliseconds())
            }
            // Keeping the spacer inside the conditional means a hidden section leaves no extra
            // gap.
            Spacer(Modifier.height(16.dp))
            SettingsListSection { linkedDevicesSection(inter, state, summary) }
        }

        Spacer(Modifier.height(16.dp))
        SettingsListSection { fourthSection(inter, state) }

        // The alpha title and section are shown only while state.alphaUnlocked is true.
        if (state.alphaUnlocked) {
            Spacer(Modifier.height(16.dp))
            SectionTitle("Alpha Features", inter)
            SettingsListSection { alphaSection(inter, state) }
        }

        val logsHost = LocalLogsViewerHost.current

        Spacer(Modifier.height(120.dp))
    }
}
