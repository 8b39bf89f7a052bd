package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.data.RuleLoop
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme
import com.ralrazo.ui.colours.ThemeColourTransformer.Theme.LIGHT
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.screens.event_group.ShiftEdits
import com.ralrazo.ui.screens.event_group.shiftsOf

/**
 * Saves an Event Group whole. The base goes first, then every shift under it as a variant of the
 * group, each with its own inner events. Rota codes that are not blank are written afterwards.
 *
 * @return - the rule loop found when writing this group would make one, in which case nothing is
 *           written, or null when the group is written (see [RuleLoop]).
 */
fun CalendarState.saveEventGroup(
    group: EventDraft,
    shifts: List<EventDraft>,
    currentTheme: Theme = LIGHT,
    rotaCodes: Map<String, String> = emptyMap(),
): RuleLoop? {
    // This runs before anything is written, so an empty list throws and leaves the store
    // untouched.
    require(shifts.isNotEmpty()) {
        // should be unreachable; the base is drawn on no day, so unless a shift is added nothing
        // would lead you back to it.
        "An Event Group with no shifts is unreachable: the base is drawn on no day, so nothing " +
                "would lead back to it. Finish is disabled until there is at least one."
    }
    Logger.debug(LogTags.INNER_EVENT, "saveEventGroup -- ${group.title} with ${shifts.size} shift(s)")

    // nothing is written when the group would make a rule loop
    loopInEventGroup(group, shifts)?.let { return it }

    // The base goes in first. The shifts are then added as variants under group.id.
    writeGroupBase(group, currentTheme)

    // Inner events go under written.id, the id returned by the write, not under the shift draft's
    // id.
    shifts.forEach { shift ->
        val written = addEventAsVariant(shift.toCreateEventRequest(currentTheme), group.id)
        // inner events are written to the shift they live on rather than to the base.
        writeInnerEventDrafts(written.id, shift.innerEventDrafts, currentTheme)
    }
    // rota codes are written once the base and its shifts are; blank ones are skipped
    rotaCodes.forEach { (eventId, code) ->
        if (code.isNotBlank()) setRotaCode(eventId, code)
    }
    // Alerts are re-armed once, after the base, shifts, inner events and codes are all in.
    repository.rearmAlerts()
    finishEventGroupWizard()
    // open the event group now.
    openEventGroupById(group.id)
    // Null tells the caller the group was written. A loop would have returned earlier.
    return null
}

/**
 * Checks an Event Group for a rule loop before anything of it is written. The base, every shift
 * as a variant of the base and every inner event of the shifts are run through [ruleLoopThrough].
 *
 * @return - the loop found, or null when there is none.
 */
fun CalendarState.loopInEventGroup(group: EventDraft, shifts: List<EventDraft>): RuleLoop? {
    // 1. the base. Is not written, it is only used for the check
    val base = group.asNewRow().copy(relation = EventRelation.GroupBase)

    // 2. the test schedule.
    // shifts are made variants of the base and their inner events are queued after them
    val rows = shifts.flatMap { shift ->
        val shiftCandidate = shift.asNewRow().asVariantOf(base)
        // Inner events join the check as plain new rows. Only the shift itself is made a variant
        // of the base.
        val innerCandidates = shift.innerEventDrafts.map { it.draft.asNewRow() }
        // Each shift comes right before its own inner events. For example, shifts A and B give
        // rows A, A's inner events, B, B's inner events.
        listOf(shiftCandidate) + innerCandidates
    }

    // 3. is there a loop? Will return null otherwise and we will allow the group write
    return ruleLoopThrough(changed = rows, unsaved = listOf(base))
}

/**
 * Writes the base of an Event Group as an event like any other, then marks it as the group base.
 */
private fun CalendarState.writeGroupBase(
    group: EventDraft,
    currentTheme: Theme
): EventSeries {
    // addEvent cannot set the relation, so it is marked after the add and written back by start
    // date and id.
    val base = repository.addEvent(group.toCreateEventRequest(currentTheme))

    // mark it as the group base and write that back
    base.relation = EventRelation.GroupBase
    repository.updateEvent(base.startDate, base.id, base)
    return base
}

/**
 * Writes back edits to an Event Group's shifts: their names, colours and rota codes, and the
 * group's days off code.
 */
fun CalendarState.saveShiftEdits(group: EventSeries, edits: ShiftEdits) {
    val stored = shiftsOf(group).associateBy { it.id }
    var nameChanged = false

    // Edits whose id matches none of the group's stored shifts are skipped.
    edits.shifts.forEach { edit ->
        val original = stored[edit.id] ?: return@forEach
        // The name is compared after trimming, so spaces at either end alone cause no update.
        val title   = edit.name.trim()

        // The pick is recorded under the trimmed name, and only when the colour changed.
        if (edit.colour != original.eventColour) {
            TitleColours.settings?.recordPick(title, edit.colour.lightColour)
        }

        // One update covers a name change, a colour change, or both.
        if (title != original.title || edit.colour != original.eventColour) {
            updateEvent(original.id, original.copy(title = title, eventColour = edit.colour))
            nameChanged = true
        }

        // A shift with no stored code reads as "", so saving an empty code for it writes nothing.
        if (edit.code != rotaCodes[original.id].orEmpty()) {
            setRotaCode(original.id, edit.code)
        }
    }

    // the days off code is only kept while some shift carries a code; otherwise it is cleared
    val daysOffCode = if (edits.shifts.any { it.code.isNotBlank() }) edits.daysOffCode else ""
    if (daysOffCode != rotaCodes[group.id].orEmpty()) {
        setRotaCode(group.id, daysOffCode)
    }

    // Code changes alone do not re-arm alerts. Only name or colour updates do.
    if (nameChanged) repository.rearmAlerts()
    openEventGroupById(group.id)
}
