package com.ralrazo.phonenumbers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.ralrazo.lightSandColors
import com.ralrazo.models.PhoneNumber

/** The day (not night) UI mode, numbered as Android's configuration numbers it. */
private const val UI_MODE_NIGHT_NO = 0x10

/**
 * WHAT: Compose preview-only wrapper for [PhoneNumbersContent].
 * HOW: Displays phone number rows in a fixed preview width.
 */
@Preview(showBackground = true, widthDp = 380, heightDp = 480, uiMode = UI_MODE_NIGHT_NO)
@Composable
private fun PhoneNumbersPreviewLight() {
    // The width repeats the preview's widthDp of 380 so the rows fill the frame, and the light
    // sand background matches the day-mode preview.
    Column(
        modifier = Modifier
            .background(lightSandColors.bg)
            .width(380.dp)
    ) {
        // A single sample row is enough to render the list, and the three empty lambdas make every
        // callback do nothing in the preview.
        PhoneNumbersContent(
            listOf(PhoneNumber("1", "020 7946 0958", "Alice")),
            "Team Standup",
            {},
            {},
            {},
        )
    }
}
