/*
 * Provides the alarm-device source through composition, falling back to PhoneAlertDevices when
 * nothing is provided.
 */
package com.ralrazo.alertaction

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAlertDevices = staticCompositionLocalOf<AlertDeviceSource> { PhoneAlertDevices }
