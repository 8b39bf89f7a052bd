/*
 * Supplies a preview lambda that draws the phone number chooser on the light sand background, with
 * a single listed number.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralrazo.lightSandColors
import com.ralrazo.models.PhoneNumber

internal object ComposableSingletons_ChoosePhoneSheetKt {
    // Preview content for [ChoosePhoneContent] with a single number and no current action.
    val onePhonePreview: @Composable () -> Unit = {
        Column(modifier = Modifier.background(lightSandColors.bg)) {
            // current is null, so the sheet gets no existing action, and numbersBelongToEvent is
            // true. Every callback is a no-op, so picking, Add, Back and Cancel leave the preview
            // as shown.
            ChoosePhoneContent(
                numbers = listOf(PhoneNumber("1", "020 7946 0958", "Alice")),
                current = null,
                contextLine = "Team Standup · Alert",
                numbersBelongToEvent = true,
                onPick = {},
                onAdd = {},
                onBack = {},
                onCancel = {}
            )
        }
    }
}
