@file:JvmName("DeviceCalendarChoiceKt")

package com.ralrazo.ics

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The device-calendar choice shared by a screen's buttons and its menu, or null
 * where none is provided.
 */
val LocalDeviceCalendarChoice = staticCompositionLocalOf<DeviceCalendarChoice?> { null }
