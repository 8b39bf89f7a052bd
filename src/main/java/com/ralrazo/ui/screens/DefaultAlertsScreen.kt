/*
 * Shows and edits the app-wide default alerts. DefaultAlertsScreen keeps a local copy of the
 * defaults and sends every toggle, save and delete through one save function, which updates that
 * copy at once and then persists it in a coroutine. DefaultAlertsContent draws the alerts grouped
 * by scope, one DefaultAlertLine per alert, and passes taps back up as callbacks. Tapping a row or
 * an add button fills an editing state, and while it is set, AddAlarmScreen is shown for that
 * alert. Row labels come from defaultName and defaultHeadline.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.withStyle

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.localHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.CalendarState
import com.ralrazo.alarm.template.AlertTemplateRenderer
import com.ralrazo.alertaction.AlertDevice
import com.ralrazo.alertaction.localAlertDevices
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.models.DefaultAlert
import com.ralrazo.models.DefaultAlertScope
import com.ralrazo.ui.a11y.a11yLabel
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import com.ralrazo.ui.screens.base_event.alerts.AlertRow
import com.ralrazo.ui.screens.base_event.alerts.alertQualifier

import kotlinx.coroutines.launch

import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * The app-wide alert defaults ([AppEventDefaults]), edited with the same full alert sheet.
 */
@Composable
fun DefaultAlertsScreen(state: CalendarState) {
    val scope = rememberCoroutineScope()
    // Keyed on appDefaultsRevision, so a new revision discards local edits and re-reads the
    // repository's defaults; otherwise the local copy survives recomposition.
    val defaults = remember(state.appDefaultsRevision) { mutableStateOf(state.repository.appEventDefaults) }
    // Null means no editor is open; a non-null value is the alert sheet's working state and drives
    // AddAlarmScreen below.
    val editing = remember { mutableStateOf<AddAlertUiState?>(null) }

    // The local value is assigned before the launched save runs, so the list shows the change
    // without waiting for persistence.
    fun save(next: AppEventDefaults) {
        defaults.value = next
        scope.launch { saveDefaultAlerts(state, next) }
    }

    // Each callback builds on defaults.value at the moment it fires, so quick successive edits
    // chain onto each other rather than onto a stale copy.
    DefaultAlertsContent(
        defaults = defaults.value,
        onToggle = { id, on -> save(defaults.value.withEnabled(id, on)) },
        onOpen = { editing.value = it.toUiState() },
        onAdd = { scope -> editing.value = newDefaultAlertState(scope) },
    )

    // existingId is null for a newly added alert, which makes onDelete null, so only alerts
    // already in the defaults get a delete action.
    editing.value?.let { ui ->
        val existingId = ui.editingAlertId
        AddAlarmScreen(
            state = ui,
            onStateChange = { editing.value = it },
            onSave = { saved ->
                val alert = saved.toDefaultAlert()
                save(defaults.value.withSaved(alert))
                editing.value = null
            },
            onBack = { editing.value = null },
            isEventAlert = false,
            onDelete = existingId?.let { id ->
                {
                    // Removes the alert by id, persists the result and closes the sheet in the
                    // same step.
                    save(defaults.value.without(id))
                    editing.value = null
                }
            },
        )
    }
}

/** The summary line — "2 alerts on every event", or the empty case. */
fun AppEventDefaults.summary(): String {
    // Counts only enabled alerts. For example, three alerts with one switched on give "1 alert on
    // every event".
    val on = alerts.count { it.alert.enabled }
    // Emptiness is checked first, so no alerts reads "None yet" rather than "All switched off".
    return when {
        alerts.isEmpty() -> "None yet"
        on == 0 -> "All switched off"
        on == 1 -> "1 alert on every event"
        else -> "$on alerts on every event"
    }
}

/**
 * Stateless list of default alerts. It reads nothing from the repository and reports toggles by
 * alert id, opens by whole DefaultAlert and adds by scope.
 */
@Composable
fun DefaultAlertsContent(
    defaults: AppEventDefaults,
    onToggle: (String, Boolean) -> Unit,
    onOpen: (DefaultAlert) -> Unit,
    onAdd: (DefaultAlertScope) -> Unit,
) {
    val colors = localCalendarColors.current
    val bodyFont = localBodyFontFamily.current

    val source = localAlertDevices.current
    // Starts as an empty list and reloads whenever the device source changes. Any failure from
    // devices() also yields an empty list, so rows still render, only without device details.
    val devices by produceState<List<AlertDevice>>(emptyList(), source) {
        value = runCatching { source.devices() }.getOrElse { emptyList() }
    }

    // The whole page scrolls as one column, so long alert lists push the footer text down instead
    // of clipping.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HelpScreenTopic("screen.default-alerts")
        ScreenHeadingWithHelp {
            Column {
                Spacer(Modifier.height(24.dp))
                Text(
                    text = buildAnnotatedString {
                        append("Overall Default ")
                        withStyle(
                            SpanStyle(
                                color = colors.accent,
                                textDecoration = TextDecoration.Underline,
                            )
                        ) { append("Alerts") }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.text,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = localHeaderFontFamily.current,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Text(
            text = "Every event gets these. Turn one off for a single event from that event's alerts.",
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = bodyFont,
            textAlign = TextAlign.Center,
            lineHeight = 19.sp,
        )

        // Scope groups, in a fixed order: the everything-default leads, then the two
        // scoped sets below it. The heading names what every alert under it has in common.
        val scopeOrder = listOf(
            DefaultAlertScope.EveryEvent,
            DefaultAlertScope.TimedEvents,
            DefaultAlertScope.AllDayEvents,
        )
        // Orders the enum by its position in scopeOrder. A scope missing from that list gets index
        // -1 and would sort ahead of EveryEvent.
        DefaultAlertScope.entries.sortedBy { scopeOrder.indexOf(it) }.forEach { scope ->
            val group = defaults.alerts.filter { it.scope == scope }
            // The scoped groups always show; the everything-default only appears once
            // it has an alert.
            if (scope == DefaultAlertScope.EveryEvent && group.isEmpty()) return@forEach

            Spacer(Modifier.height(26.dp))
            Text(
                text = scope.heading.uppercase(),
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = colors.faint,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
            // An empty scoped group shows only its heading and the add button, with no card.
            if (group.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surface)
                        .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                        .padding(horizontal = 14.dp)
                ) {
                    // The index is used only to place a divider between rows, never above the
                    // first one.
                    group.forEachIndexed { index, item ->
                        if (index > 0) {
                            HorizontalDivider(color = colors.divider.copy(alpha = 0.55f))
                        }
                        // The row's toggle is bound to this alert's id, so flipping it changes
                        // only that entry's enabled flag in the defaults.
                        DefaultAlertLine(item, devices, { onToggle(item.alert.id, it) }, { onOpen(item) })
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
            // Passes this group's scope, so an alert added here starts out in the group whose
            // button was tapped.
            OutlinedButton(
                onClick = { onAdd(scope) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accent),
                border = BorderStroke(1.dp, colors.accent),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                Text("+ Add Alert", fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
            }
        }

        Text(
            text = "Reminders and deadlines keep their own alerts. Events inside another event follow their parent.",
            modifier = Modifier.padding(start = 4.dp, top = 18.dp, bottom = 24.dp),
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = bodyFont,
            lineHeight = 18.sp,
        )
    }
}

/**
 * One default alert row, with a switch that turns it on or off for every event.
 */
@Composable
private fun DefaultAlertLine(
    alert: DefaultAlert,
    devices: List<AlertDevice>,
    onToggle: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    val colors = localCalendarColors.current
    // The switch and the "off" styling both read the inner alert's enabled flag, so they always
    // agree.
    val item = alert.alert
    AlertRow(
        alert = item,
        devices = devices,
        headline = defaultHeadline(alert),
        qualifier = alertQualifier(item),
        onClick = onOpen,
        off = !item.enabled,
        offNote = "Off for every event",
        name = defaultName(alert),
    ) {
        // The switch's accessibility label is the same cleaned name as the row. It can be empty
        // when the alert has a blank title.
        Switch(
            checked = item.enabled,
            onCheckedChange = onToggle,
            modifier = Modifier.a11yLabel(defaultName(alert)),
            colors = SwitchDefaults.colors(checkedTrackColor = colors.accent, uncheckedTrackColor = colors.surface2),
        )
    }
}

/** The alert's title as shown here: templates rendered, a leading "Your Event" dropped. */
private fun defaultName(alert: DefaultAlert): String {
    // The return inside ifBlank exits defaultName itself, so a blank title yields "" without any
    // rendering.
    val title = alert.alert.title.ifBlank { return "" }
    // A title with template placeholders is rendered against a preview context.
    val resolved = if (title.contains('%')) {
        // Only titles containing '%' go through the renderer. A plain title is used as written.
        AlertTemplateRenderer.render(title, buildAlertPreviewContext(alert.toUiState()))
    } else title
    // Trims first so the prefix match works, then strips the separators left behind. For example,
    // "Your Event: Standup" becomes "Standup".
    val cleaned = resolved.trim().removePrefix("Your Event").trimStart(' ', ':', ',', '-')
    // If nothing remains, as with a title of just "Your Event", the original unrendered title is
    // shown instead.
    return cleaned.ifBlank { title }
}

/** "10:00" for an anchored time, the lead for an offset — and nothing otherwise. */
private fun defaultHeadline(alert: DefaultAlert): String {
    // An anchored time takes precedence over an offset and is zero-padded. For example, hour 9 and
    // minute 5 give "09:05".
    alert.alert.time?.let { return "${it.time.hour.toString().padStart(2, '0')}:${it.time.minute.toString().padStart(2, '0')}" }
    // An offset is shown as its bare minute count, e.g. 15 becomes "15". With neither a time nor
    // an offset, the headline is empty.
    return alert.alert.timeOffsetMinutes?.toString().orEmpty()
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun DefaultAlertsContent_Preview() {
    // With light colours and no alerts, the preview shows only the two scoped headings with their
    // add buttons, because an empty EveryEvent group is hidden.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        DefaultAlertsContent(
            defaults = AppEventDefaults(alerts = emptyList()),
            onToggle = { _, _ -> }, onOpen = { _ -> }, onAdd = { _ -> },
        )
    }
}
