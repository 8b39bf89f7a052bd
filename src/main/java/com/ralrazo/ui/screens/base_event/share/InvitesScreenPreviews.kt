/*
 * Renders the invites screen with a sample shared event, a fixed title, time text and colour, and
 * no-op callbacks.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun InvitesScreenPreview() {
    // All arguments are positional, so their order must follow the screen's parameter order.
    InvitesScreen(
        sampleSharedEvent(),
        "Yoga In The Park",
        "Tuesday 20 October, 18:30. Then every Tuesday until 24 November.",
        Color(0xFF2E8B8B),
        false,
        null,
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
    )
}
