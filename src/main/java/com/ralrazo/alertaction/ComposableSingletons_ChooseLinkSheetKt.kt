/*
 * Supplies a preview lambda that draws the link chooser on the light sand background, with two
 * event links and no current choice.
 */
package com.ralrazo.alertaction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ralrazo.lightSandColors
import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import com.ralrazo.models.LinkSource

internal object ComposableSingletons_ChooseLinkSheetKt {
    // Preview content for [ChooseLinkContent] with a Zoom link and another link.
    val linksPreview: @Composable () -> Unit = {
        Column(modifier = Modifier.background(lightSandColors.bg)) {
            // The first link passes LinkSource.DESCRIPTION, while the second leaves its source at
            // the default, so both forms appear. current is null and linksBelongToEvent is true.
            // Every callback is a no-op, so picking, Add, Back and Cancel change nothing.
            ChooseLinkContent(
                links = listOf(
                    EventLink("1", "https://acme.zoom.us/j/81234567890", LinkKind.ZOOM, "Zoom Meeting", LinkSource.DESCRIPTION),
                    EventLink("2", "https://example.com/q3-plan", LinkKind.OTHER, "Q3 Plan")
                ),
                current = null,
                contextLine = "Team Standup · Alert",
                linksBelongToEvent = true,
                onPick = {},
                onAdd = {},
                onBack = {},
                onCancel = {}
            )
        }
    }
}
