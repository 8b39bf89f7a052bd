/*
 * Builds the notification settings screen from the platform's alert permissions and the app's
 * saved default alerts. The stateful entry point reads the notification and exact-alarm permission
 * holders and the repository defaults. It turns each permission into an AlertPermissionRow through
 * the two row builders and hands the list to a stateless content composable. That content shows a
 * centered heading, a permissions card with a fix button only on rows that are not granted, and a
 * tappable summary of the default alerts that calls back into CalendarState. The previews call the
 * content composable directly with fixed rows, so it renders without real permissions.
 */
package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.lightSandColors
import com.ralrazo.alarm.AlertPermission
import com.ralrazo.alarm.rememberExactAlarmPermission
import com.ralrazo.alarm.rememberNotificationPermission
import com.ralrazo.models.AppEventDefaults
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.ScreenHeadingWithHelp

import androidx.compose.ui.text.font.FontFamily

import org.jetbrains.compose.ui.tooling.preview.Preview

// Notification settings: one row per alert permission that applies here, followed by a
// link to the overall default alerts.
@Composable
fun NotificationSettingsScreen(state: CalendarState) {
    val notifications = rememberNotificationPermission()
    val exactAlarms = rememberExactAlarmPermission()
    // Read so a save on the defaults screen is picked up when this one comes back.
    val appDefaultsRevision = state.appDefaultsRevision
    // Keyed on the revision, so the repository is read again only when appDefaultsRevision
    // changes. For example, a save that moves it from 3 to 4 reruns the block, while other
    // recompositions reuse the defaults already held.
    val defaults = remember(appDefaultsRevision) { state.repository.appEventDefaults }

    // Each row builder returns null when its permission does not apply, and listOfNotNull drops
    // those. The list can therefore hold zero, one or two rows.
    NotificationSettingsContent(
        permissions = listOfNotNull(
            notificationsRow(notifications),
            exactAlarmsRow(exactAlarms),
        ),
        defaults = defaults,
        onOpenDefaults = { state.openDefaultAlerts() },
    )
}

/**
 * A permission that is not applicable yields null, so the screen leaves its row out. Otherwise the
 * granted flag picks the explanation, and the blocked text names the system through
 * permission.systemName. The fix action is a bound reference to request, and fixFootnote is
 * carried over for PermissionRow to show under the button.
 */
fun notificationsRow(permission: AlertPermission): AlertPermissionRow? {
    if (!permission.isApplicable) return null
    val granted = permission.isGranted
    return AlertPermissionRow(
        name = "Notifications",
        granted = granted,
        explanation = if (granted) {
            "Reminders and alarms can reach you."
        } else {
            "Nothing can reach you. Calendite still schedules your reminders and alarms, and " +
                "${permission.systemName} drops each one as it fires."
        },
        actionLabel = "Open Notification Settings",
        onFix = permission::request,
        footnote = permission.fixFootnote,
    )
}

/**
 * Same shape as notificationsRow, with exact-alarm wording. It passes no footnote argument, so
 * whatever shows under this row's button comes from AlertPermissionRow alone.
 */
fun exactAlarmsRow(permission: AlertPermission): AlertPermissionRow? {
    if (!permission.isApplicable) return null
    val granted = permission.isGranted
    return AlertPermissionRow(
        name = "Exact Alarms",
        granted = granted,
        explanation = if (granted) {
            "Alerts fire at the minute you set them for."
        } else {
            "No alert is set until exact alarms are allowed, so none of them ring or arrive."
        },
        actionLabel = "Allow Exact Alarms",
        onFix = permission::request,
    )
}

/**
 * Takes rows that are already built and defaults instead of the state, which is what lets the
 * previews call it with fixed data. Colors and both font families come from composition locals, so
 * callers provide LocalCalendarColors as the previews do.
 */
@Composable
internal fun NotificationSettingsContent(
    permissions: List<AlertPermissionRow>,
    defaults: AppEventDefaults,
    onOpenDefaults: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val inter = LocalBodyFontFamily.current
    val headerFont = LocalHeaderFontFamily.current

    // Padding is applied after verticalScroll, so the 24dp side inset belongs to the scrolled
    // content. Long explanations and the defaults link stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        HelpScreenTopic("screen.notification-settings")
        ScreenHeadingWithHelp {
            Column {
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = buildAnnotatedString {
                        // One annotated string: "Your " takes the c.text color passed to Text. The
                        // span style overrides only "Notifications" with the accent color and an
                        // underline.
                        append("Your ")
                        withStyle(SpanStyle(color = c.accent, textDecoration = TextDecoration.Underline)) {
                            append("Notifications")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    color = c.text,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = headerFont,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // Hidden when no permission applies, instead of showing a group with nothing in it.
        if (permissions.isNotEmpty()) {
            Spacer(modifier = Modifier.height(28.dp))
            GroupLabel("PERMISSIONS", inter)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.surface),
            ) {
                // A divider goes before every row except the first, so dividers appear only
                // between rows: two rows give one divider.
                permissions.forEachIndexed { index, row ->
                    if (index > 0) HorizontalDivider(thickness = 1.dp, color = c.divider)
                    PermissionRow(row, inter)
                }
            }
        }

        // This group is always shown, even when the permissions group above is hidden.
        Spacer(modifier = Modifier.height(28.dp))
        GroupLabel("DEFAULT ALERTS", inter)
        DefaultAlertsLink(defaults, onOpenDefaults, inter)

        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Small faint section caption, inset 4dp from the start, with 8dp below it before the card that
 * follows.
 */
@Composable
private fun GroupLabel(text: String, inter: FontFamily) {
    val c = LocalCalendarColors.current
    Text(
        text = text,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        color = c.faint,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = inter,
    )
}

/**
 * SpaceBetween pushes the name and the status pill to opposite ends of the top line, and the
 * explanation sits under them.
 */
@Composable
private fun PermissionRow(
    row: AlertPermissionRow,
    inter: FontFamily,
) {
    val c = LocalCalendarColors.current
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp, 15.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(row.name, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            StatusPill(row.granted, inter)
        }
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = row.explanation,
            color = c.muted,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            fontFamily = inter,
        )
        // A granted row ends at its explanation. A blocked row adds the fix button, which calls
        // row.onFix (the permission's request on the live screen), and then the footnote if there
        // is one.
        if (!row.granted) {
            Spacer(modifier = Modifier.height(12.dp))
            Button(
                onClick = row.onFix,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.accent),
            ) {
                // The label uses the background color on the accent fill, so it stands out from
                // the button.
                Text(row.actionLabel, color = c.bg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            }
            row.footnote?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(it, color = c.faint, fontSize = 11.sp, lineHeight = 16.sp, fontFamily = inter)
            }
        }
    }
}

// Red only when a permission is blocked.
@Composable
private fun StatusPill(granted: Boolean, inter: FontFamily) {
    val c = LocalCalendarColors.current
    // The pair is destructured: granted gives "Allowed" in muted, and blocked gives "Blocked" in
    // danger. The fill below is chosen from the same flag: surface2, or danger at 0.13 alpha.
    val (text, color) = if (granted) "Allowed" to c.muted else "Blocked" to c.danger
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (granted) c.surface2 else c.danger.copy(alpha = 0.13f))
            .padding(9.dp, 4.dp),
        color = color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = inter,
        letterSpacing = 0.9.sp,
    )
}

/**
 * Clip and background come before clickable, and padding comes after it. The tap area therefore
 * covers the whole rounded card, including its 16dp padding.
 */
@Composable
private fun DefaultAlertsLink(defaults: AppEventDefaults, onOpen: () -> Unit, inter: FontFamily) {
    val c = LocalCalendarColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.surface)
            .clickable(onClick = onOpen)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column the width left after the chevron, which keeps the
        // chevron at the right edge. The second line is whatever defaults.summary() returns.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Overall Default Alerts", color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            Text(defaults.summary(), color = c.muted, fontSize = 12.sp, fontFamily = inter)
        }
        Text("›", color = c.faint, fontSize = 20.sp, fontFamily = inter)
    }
}

// ------------------------------------------------------------------------
// Previews
// ------------------------------------------------------------------------

internal val PreviewDefaults = AppEventDefaults()

/**
 * Both rows are granted, so neither shows a button, and both pills read "Allowed". Only the colors
 * local is provided here.
 */
@Preview @Composable
private fun NotificationSettings_Healthy_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        NotificationSettingsContent(
            permissions = listOf(
                AlertPermissionRow(
                    name = "Notifications",
                    granted = true,
                    explanation = "Reminders and alarms can reach you.",
                    actionLabel = "Open Notification Settings",
                    onFix = {},
                ),
                AlertPermissionRow(
                    name = "Exact Alarms",
                    granted = true,
                    explanation = "Alerts fire at the minute you set them for.",
                    actionLabel = "Allow Exact Alarms",
                    onFix = {},
                ),
            ),
            defaults = PreviewDefaults,
            onOpenDefaults = {},
        )
    }
}

/**
 * Both rows are blocked, so each shows its fix button and a danger-tinted pill. The notifications
 * text uses a fixed "the system" where the live builder inserts permission.systemName, and no
 * footnote is passed.
 */
@Preview @Composable
private fun NotificationSettings_Blocked_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides lightSandColors) {
        NotificationSettingsContent(
            permissions = listOf(
                AlertPermissionRow(
                    name = "Notifications",
                    granted = false,
                    explanation = "Nothing can reach you. Calendite still schedules your reminders and alarms, and " +
                        "the system drops each one as it fires.",
                    actionLabel = "Open Notification Settings",
                    onFix = {},
                ),
                AlertPermissionRow(
                    name = "Exact Alarms",
                    granted = false,
                    explanation = "No alert is set until exact alarms are allowed, so none of them ring or arrive.",
                    actionLabel = "Allow Exact Alarms",
                    onFix = {},
                ),
            ),
            defaults = PreviewDefaults,
            onOpenDefaults = {},
        )
    }
}
