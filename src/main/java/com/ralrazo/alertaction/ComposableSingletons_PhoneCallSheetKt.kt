package com.ralrazo.alertaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralrazo.lightSandColors

/**
 * Holds a single preview lambda, created once with this object.
 */
internal object ComposableSingletons_PhoneCallSheetKt {
    // Preview content for [PhoneCallContent] in a fixed 380dp wide frame.
    val draftPreview: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .background(lightSandColors.bg)
                .width(380.dp)
        ) {
            // The draft is passed positionally with fromContact set to true. No callback does
            // anything, so Keep, Remove and Test leave this preview as shown.
            PhoneCallContent(
                PhoneCallDraft(number = "07700 900123", name = "Mum", fromContact = true),
                contextLine = "Call Mum · Alarm",
                onDraftChange = {},
                onBack = {},
                onCancel = {},
                onContinue = {}
            )
        }
    }
}
