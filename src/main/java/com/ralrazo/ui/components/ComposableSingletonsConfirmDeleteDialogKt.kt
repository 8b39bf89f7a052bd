package com.ralrazo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

// Sample states of the delete confirmation dialog, one lambda per variant.
object `ComposableSingletons$ConfirmDeleteDialogKt` {

    // Single repeating event.
    internal val repeatingEventPreview: @Composable () -> Unit = {
        ConfirmDeleteDialog(
            "Standup",
            remember { {} },
            remember { {} },
            "This event repeats.",
            remember { {} },
            "Thu, 27 Aug",
        )
    }

    // Event family with three members.
    internal val eventFamilyPreview: @Composable () -> Unit = {
        val shifts = listOf(
            DeleteFamilyMember("Early Shift", Color(0xFF2E7D52), "Every weekday", "7:00"),
            DeleteFamilyMember("Late Shift", Color(0xFF1D4ED8), "Every weekday", "14:00"),
            DeleteFamilyMember("Night Shift", Color(0xFF6D28D9), "Every weekend", "22:00"),
        )
        ConfirmDeleteDialog(
            "Work",
            remember { {} },
            remember { {} },
            variants = shifts,
            onKeepVariants = remember { {} },
        )
    }

    // Event family with members and attached events.
    internal val familyWithAttachedEventsPreview: @Composable () -> Unit = {
        val shifts = listOf(
            DeleteFamilyMember("Early Shift", Color(0xFF2E7D52), time = "7:00"),
            DeleteFamilyMember("Late Shift", Color(0xFF1D4ED8), time = "14:00"),
        )
        val attached = listOf(
            DeleteFamilyMember("Stand-up", Color(0xFFB45309), "15 min after start"),
            DeleteFamilyMember("Handover", Color(0xFFB45309), "30 min before end"),
        )
        ConfirmDeleteDialog(
            "Work",
            remember { {} },
            remember { {} },
            variants = shifts,
            innerEvents = attached,
            onKeepVariants = remember { {} },
        )
    }

    // Repeating event that also belongs to a family.
    internal val repeatingFamilyMemberPreview: @Composable () -> Unit = {
        val shifts = listOf(
            DeleteFamilyMember("Early Shift", Color(0xFF2E7D52), time = "7:00"),
            DeleteFamilyMember("Late Shift", Color(0xFF1D4ED8), time = "14:00"),
        )
        ConfirmDeleteDialog(
            "Work",
            remember { {} },
            remember { {} },
            "This event repeats.",
            remember { {} },
            "Thu, 27 Aug",
            shifts,
            onKeepVariants = remember { {} },
        )
    }

    // Plain event with an icon.
    internal val plainEventPreview: @Composable () -> Unit = {
        ConfirmDeleteDialog(
            "Dinner at Nonna's",
            remember { {} },
            remember { {} },
        )
    }
}
