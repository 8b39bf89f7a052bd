package com.ralrazo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import com.ralrazo.CalendarState
import com.ralrazo.Tab
import com.ralrazo.help.helpButtonsActionLabel
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.components.SettingsListRow

/**
 * Takes the State itself so that the value is read inside the row that calls this, and a change in
 * the summary recomposes that row's scope.
 */
private fun summaryValue(summary: State<String>): String = summary.value

@Composable
private fun ColumnScope.linkedDevicesRow(inter: FontFamily, state: CalendarState, summary: State<String>) {
    val summaryText = summaryValue(summary)
    // remember(state) keeps one click lambda across recompositions and builds a new one only when
    // a different CalendarState is passed in.
    SettingsListRow(
        label = "Linked Devices",
        inter = inter,
        subtitle = summaryText,
        danger = false,
        onClick = remember(state) {
            {
                state.currentTab = Tab.LinkedDevices
            }
        },
        eyebrow = null,
        modifier = helpTopic(Modifier, "more.linked-devices"),
        action = null,
        onAction = null,
        actionModifier = null,
    )
}

@Composable
private fun ColumnScope.supportRows(inter: FontFamily, state: CalendarState) {
    SettingsListRow(
        label = "Update App",
        inter = inter,
        subtitle = "Check for a newer version",
        danger = false,
        onClick = remember(state) {
            {
                state.currentTab = Tab.AppUpdate
            }
        },
        eyebrow = null,
        modifier = helpTopic(Modifier, "more.update"),
        action = null,
        onAction = null,
        actionModifier = null,
    )

    SettingsListRow(
        label = "Redeem A Code",
        inter = inter,
        subtitle = "Use a plan somebody has arranged for you",
        danger = false,
        onClick = remember(state) {
            {
                state.currentTab = Tab.RedeemCode
            }
        },
        eyebrow = null,
        modifier = helpTopic(Modifier, "more.redeem"),
        action = null,
        onAction = null,
        actionModifier = null,
    )

    // helpButtonsAction(state) runs again only when state changes. The handler it returns must
    // therefore read helpButtonsShown at click time, while the action label is recomputed on every
    // recomposition.
    SettingsListRow(
        label = "Help",
        inter = inter,
        subtitle = "How everything works",
        danger = false,
        onClick = remember(state) {
            {
                // The guide is cleared before switching tabs, so Help never opens on a previously
                // selected guide.
                state.helpGuide = null
                state.currentTab = Tab.Help
            }
        },
        eyebrow = null,
        modifier = helpTopic(Modifier, "more.help"),
        action = helpButtonsActionLabel(state.helpButtonsShown),
        onAction = remember(state) { helpButtonsAction(state) },
        actionModifier = helpTopic(Modifier, "more.help-buttons"),
    )

    SettingsListRow(
        label = "About",
        inter = inter,
        subtitle = null,
        danger = false,
        onClick = remember(state) { { state.currentTab = Tab.About } },
        eyebrow = null,
        modifier = helpTopic(Modifier, "more.about"),
        action = null,
        onAction = null,
        actionModifier = null,
    )

    SendFeedbackRow(inter = inter, onOpenPage = remember(state) { { state.currentTab = Tab.SendFeedback } })
}
