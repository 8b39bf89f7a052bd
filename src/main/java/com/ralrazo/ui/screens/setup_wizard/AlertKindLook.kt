/*
 * Pairs each alert kind with a word and the MarkerLook entry of the same name.
 */
package com.ralrazo.ui.screens.setup_wizard

import com.ralrazo.ui.screens.MarkerLook

internal enum class AlertKindLook(val word: String, val marker: MarkerLook) {
    Notification("Notification", MarkerLook.Notification),
    Countdown("Countdown", MarkerLook.Countdown),
    /**
     * Only this entry's word differs from its entry name, with a second part after a middle dot.
     */
    Alarm("Alarm · Rings", MarkerLook.Alarm),
}
