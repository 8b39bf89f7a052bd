package com.ralrazo.ui.screens.sharing

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Row content for each member of the group members list; the row's actions
 * mark the person for removal or renaming.
 */
internal class GroupMembersItemContent(
    private val items: List<SharedWithPerson>,
    private val pendingRemoval: MutableState<SharedWithPerson?>,
    private val renaming: MutableState<SharedWithPerson?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val person = items[index]
        // remember(person) keeps the same callbacks across recompositions until the person
        // changes.
        PersonRow(
            person,
            memberLine(person, true),
            remember(person) { { pendingRemoval.value = person } },
            remember(person) { { renaming.value = person } },
        )
    }
}
