package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview
@Composable
private fun PreviewPeopleSheet() {
    PreviewTokens {
        // Overlapping sets: "sarah" is in all three, "alex" can see it and has it on their
        // calendar, and "sam" can only see it.
        val choices = PeopleChoices(
            canSee = setOf("sarah", "alex", "sam"),
            onCalendarOf = setOf("sarah", "alex"),
            resendTo = setOf("sarah"),
        )
        PeopleSheet(
            members = previewMembers, choices = choices, selfIds = setOf("alex"),
            onChoicesChange = {},
        )
    }
}
