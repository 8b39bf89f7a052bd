package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.logger.viewer.LogsViewerHost
import com.ralrazo.ui.components.SettingsListRow

// Rows of the alpha-build section: open the alpha update tab, or lock the section again.
@Composable
private fun ColumnScope.MoreScreenAlphaSection(inter: FontFamily, state: CalendarState) {
    // remember(state) gives the row the same lambda on every recomposition and rebuilds it only
    // when state changes.
    SettingsListRow(
        title = "Check For Alpha Build",
        inter = inter,
        subtitle = "A pre-release build to daily-drive, not what others get",
        onTap = remember(state) { { state.currentTab = Tab.AlphaUpdate } },
    )
    // A bare state::lockSectionAction would be a new instance on each pass, so it is remembered
    // too.
    SettingsListRow(
        title = "Lock",
        inter = inter,
        subtitle = "Hide this section again",
        onTap = remember(state) { state::lockSectionAction },
    )
}
/**
 * Logs section: a row opening the live logs tab, then two toggles driven by logsHost.
 */
@Composable
private fun ColumnScope.MoreScreenLogsSection(
    inter: FontFamily,
    state: CalendarState,
    logsHost: LogsViewerHost,
) {
    SettingsListRow(
        title = "Logs",
        inter = inter,
        subtitle = "Live view of the logs table",
        onTap = remember(state) { { state.currentTab = Tab.DeveloperLogs } },
    )
    LogStreamToggleItem(logsHost, inter)
    RuleEngineTraceToggleItem(logsHost, inter)
}
