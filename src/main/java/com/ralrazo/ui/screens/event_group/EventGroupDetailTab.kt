package com.ralrazo.ui.screens.event_group

import androidx.compose.runtime.Composable
import com.ralrazo.CalendarState
import com.ralrazo.save.saveShiftEdits

/**
 * The Event Group tab: [EventGroupDetailScreen] on [state]'s open group. A shift opens in the
 * variant editor, shared details in the event editor; painting, the rota codes and the entry
 * mode are kept on the state, and deleting the group closes the page.
 */
@Composable
fun EventGroupDetailTab(state: CalendarState) {
    val group = state.selectedEventGroup ?: return
    // A partner's group is shown read-only; its shifts open as events of their own.
    state.ownerOf(group)?.let { owner ->
        PartnerEventGroupScreen(
            group = group,
            owner = owner,
            ruleToNL = { rule, from -> state.ruleToNL(rule, from) },
            onShiftClick = { shift -> state.openShiftItselfNear(shift, state.today) },
            initialShiftId = state.pickedShiftId,
            occurrencesOf = state::shiftOccurrences,
        )
        return
    }
    EventGroupDetailScreen(
        group = group,
        ruleToNL = { rule, from -> state.ruleToNL(rule, from ?: group.startDate) },
        onShiftClick = { shift -> state.startEditingVariant(shift, group) },
        onAddShift = { state.startCreatingVariant(group) },
        onEditShared = { state.startEditingEvent(group) },
        onRename = { title -> state.updateEvent(group.id, group.copy(title = title)) },
        onDelete = {
            state.deleteEvent(group.startDate, group.id)
            state.closeEventGroup()
        },
        onDeleteKeepingShifts = {
            state.deleteEventKeepingVariants(group.startDate, group.id)
            state.closeEventGroup()
        },
        onPaintRules = state::applyShiftRules,
        onSeeDetailedRota = state::openRotaDetail,
        onEditShiftOnDay = state::askToEditShiftOnDay,
        occurrencesOf = state::shiftOccurrences,
        byDay = state.rotaEntersByDay,
        onByDay = state::rememberRotaEntryMode,
        rotaCodes = state.rotaCodes,
        onEditShifts = { edits -> state.saveShiftEdits(group, edits) },
        onFullEditShift = { edits, shift ->
            state.saveShiftEdits(group, edits)
            state.startEditingVariant(shift, group)
        },
        findLoop = { shifts -> state.ruleLoopThrough(shifts) },
    )
}
