package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun PreviewPeopleSheet() {
    PreviewTokens {
        // Overlapping sets: "sarah" is in all three, "alex" is invited and attending, and "sam" is
        // only invited.
        val choices = PeopleChoices(
            invite = setOf("sarah", "alex", "sam"),
            attend = setOf("sarah", "alex"),
            remind = setOf("sarah"),
        )
        PeopleSheet(
            members = previewMembers, choices = choices, selfIds = setOf("alex"),
            onChoicesChange = {},
        )
    }
}
