/*
 * Supplies the desktop alert permissions for Compose: the notification permission delegates to
 * DesktopAlertAccess, while the exact-alarm and full-screen permissions reuse NotApplicable. The
 * OS name check picks the system name and the settings footnote.
 */
package com.ralrazo.alarm

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Whether the app is running on Windows. */
private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

@Composable
fun rememberNotificationPermission(): AlertPermission =
    remember {
        object : AlertPermission {
            /**
             * These are getters, so each read asks DesktopAlertAccess again rather than caching
             * the first answer.
             */
            override val isApplicable get() = DesktopAlertAccess.isApplicable()
            override val isGranted get() = DesktopAlertAccess.isGranted()

            override fun request() = DesktopAlertAccess.request()

            /**
             * Any OS that is not Windows, Linux included, is labelled macOS, and this is fixed
             * once the object is created.
             */
            override val systemName = if (isWindows) "Windows" else "macOS"

            override val fixFootnote =
                if (isWindows) {
                    "Turn on notifications for Calendite there."
                } else {
                    "Turn on Allow Notifications for Calendite there."
                }
        }
    }

@Composable
fun rememberExactAlarmPermission(): AlertPermission = remember { NotApplicable }

@Composable
fun rememberFullScreenAlarmPermission(): AlertPermission = remember { NotApplicable }
