/*
 * Shows the More screen: a full-size column with a fixed top bar over a padded, vertically
 * scrolling area that holds one settings section, whose rows come from MoreSettingsRows. The font
 * family read from the repository is passed to both the bar and the rows.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.backup.BackupMode
import com.ralrazo.help.helpTopic
import com.ralrazo.sharing.isLinkedDevice
import com.ralrazo.sharing.sharingIsUnlocked
import com.ralrazo.ui.components.SettingsListRow
import com.ralrazo.ui.components.SettingsListSection
import com.ralrazo.ui.screens.setup_wizard.components.regionLabel

@Composable
fun MoreScreen(state: CalendarState) {
    val repository = state.repository
    val inter = repository.interFontFamily

    // The test tag lets UI tests find this screen.
    Column(modifier = Modifier.fillMaxSize().testTag("feature-more")) {
        // The top bar sits outside the scrolling column, so it stays in place while the rows
        // scroll.
        TopBar(title = "More", inter = inter)
        // rememberScrollState keeps the scroll position across recompositions.
        Column(modifier = Modifier.padding(horizontal = 8.dp).verticalScroll(rememberScrollState())) {
            SettingsListSection {
                MoreSettingsRows(state, inter)
            }
        }
    }
}
