/*
 * Stores a composable lambda that renders DefaultAlertsContent from fresh AppEventDefaults, with
 * every callback doing nothing.
 */
package com.ralrazo.ui.screens

import androidx.compose.runtime.Composable
import com.ralrazo.models.AppEventDefaults

@JvmField
internal val defaultAlertsPreview: @Composable () -> Unit = {
    val defaults = AppEventDefaults()
    DefaultAlertsContent(defaults, { _, _ -> }, {}, {})
}
