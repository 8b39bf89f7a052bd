package com.ralrazo.alertaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.lightSandColors
import com.ralrazo.models.AlertAction

/**
 * Preview content for [AlertActionRow]: one row without an action and one
 * with a Call action, on the light sand page background.
 */
internal object ComposableSingletons_AlertActionRowKt {
    /**
     * Kept as a val on an object, so this one lambda instance is built once and reused. The rows
     * sit 16dp apart inside 20dp padding, and their callbacks do nothing.
     */
    val rowsPreview: @Composable (() -> Unit) = {
        Column(
            modifier = Modifier
                .background(lightSandColors.bg)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // No action chosen.
            AlertActionRow(action = null, onOpen = {}, onClear = {})

            // With a resolved Call action.
            AlertActionRow(
                action = AlertAction.Call(number = "07700 900123", name = "Mum"),
                onOpen = {},
                onClear = {}
            )
        }
    }
}
