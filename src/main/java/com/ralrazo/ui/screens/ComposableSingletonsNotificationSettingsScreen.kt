/*
 * Holds two composable lambdas that draw NotificationSettingsContent from fixed sample rows: one
 * with both alert permissions granted, one with both refused. Both pass the same PreviewDefaults
 * and no-op callbacks, so nothing they draw can change state or leave the screen.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable

object `ComposableSingletons$NotificationSettingsScreenKt` {
    /**
     * Both rows pass true and leave the fifth, nullable text argument as null. Compare the refused
     * preview, where the notifications row fills that slot.
     */
    internal val permissionsGrantedPreview: @Composable () -> Unit = @Composable {
        NotificationSettingsContent(
            permissions = listOf(
                AlertPermissionRow(
                    "Notifications", true, "Reminders and alarms can reach you.",
                    "Open Notification Settings", null, {},
                ),
                AlertPermissionRow(
                    "Exact Alarms", true, "Alerts fire at the minute you set them for.",
                    "Allow Exact Alarms", null, {},
                ),
            ),
            defaults = PreviewDefaults,
            onOpenDefaults = {},
        )
    }

    /**
     * Only the notifications row supplies the fifth text, while the exact-alarm row leaves it
     * null, so this preview shows a refused row in both forms.
     */
    internal val permissionsRefusedPreview: @Composable () -> Unit = @Composable {
        NotificationSettingsContent(
            permissions = listOf(
                AlertPermissionRow(
                    "Notifications", false,
                    "Nothing can reach you. Calendite still schedules your reminders and alarms, and Android drops each one as it fires.",
                    "Open Notification Settings",
                    "Android won't show the permission dialog again, so this opens its settings page instead.",
                    {},
                ),
                AlertPermissionRow(
                    "Exact Alarms", false,
                    "No alert is set until exact alarms are allowed, so none of them ring or arrive.",
                    "Allow Exact Alarms", null, {},
                ),
            ),
            defaults = PreviewDefaults,
            onOpenDefaults = {},
        )
    }
}
