/*
 * Renders the links sheet content with two sample links, a Teams meeting link and a generic one,
 * inside a fixed-width column on the light sand background, with every callback left empty.
 */
package com.ralrazo.links

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventLink
import com.ralrazo.models.LinkKind
import com.ralrazo.models.LinkSource

/**
 * Preview of the links sheet with a meeting join link and a plain link.
 */
@Composable
fun EventLinksSheetSample() {
    // The fixed 380 dp width and the theme background give the content a stable size and backdrop,
    // since no sheet surrounds it here.
    Column(modifier = Modifier.background(lightSandColors.bg).width(380.dp)) {
        // Only the first link sets source and origin, so the second shows the EventLink defaults
        // for those fields; the empty lambdas make add, remove and close do nothing.
        EventLinksContent(
            links = listOf(
                EventLink(
                    id = "1",
                    url = "https://teams.microsoft.com/l/meetup-join/19%3ameeting_abc",
                    kind = LinkKind.TEAMS,
                    title = "Teams Meeting",
                    source = LinkSource.DESCRIPTION,
                    origin = "google:a",
                ),
                EventLink(
                    id = "2",
                    url = "https://example.com/q3-plan",
                    kind = LinkKind.OTHER,
                    title = "Q3 Plan",
                ),
            ),
            contextLine = "Team Standup",
            onAdd = {},
            onRemove = {},
            onClose = {},
        )
    }
}
