package com.ralrazo.save

import com.ralrazo.CalendarState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.DeltaField
import com.ralrazo.models.EventSeries
import com.ralrazo.models.OwnValueCount
import com.ralrazo.models.isGroupBase
import com.ralrazo.ui.screens.event_group.shiftsOf

/**
 * Carries a tag or location edit of a group base over to the shifts of the
 * group that still followed the old value, then writes them.
 */
fun CalendarState.cascadeGroupEdit(
    before: EventSeries,
    after: EventSeries,
    keepOwnFields: Set<DeltaField> = emptySet(),
) {
    val plan = groupCascadeOf(before, after)
    writeGroupCascade(plan, keepOwnFields)
}

/**
 * Which shifts would follow the edit, and what each would become — without
 * writing anything.
 */
fun CalendarState.groupCascadeOf(
    before: EventSeries,
    after: EventSeries,
): List<ShiftCascade> {
    // Only a group base cascades; any other series gives an empty plan, so writeGroupCascade then
    // writes nothing.
    if (!after.isGroupBase) return emptyList()
    // Tags compare as ordered id lists, so the same tags reordered count as a change, and a shift
    // holding them in another order does not follow.
    val tagsChanged = before.tags.map { it.id } != after.tags.map { it.id }
    val locationChanged = before.location != after.location
    if (!tagsChanged && !locationChanged) return emptyList()

    val followsTemplateTags: (EventSeries) -> Boolean = { shift ->
        shift.tags.map { it.id } == before.tags.map { it.id }
    }
    // Tags and location are judged apart: a shift that followed only the old location gets the new
    // location but keeps its own tags.
    val affected = shiftsOf(after).filter { shift ->
        (tagsChanged && followsTemplateTags(shift)) ||
            (locationChanged && shift.location == before.location)
    }
    Logger.debug(
        LogTags.EVENT_REPOSITORY,
        "cascadeGroupEdit -- ${after.title}: ${affected.size} shift(s) followed the change",
    )

    return affected.map { shift ->
        ShiftCascade(
            shift,
            shift.copy(
                tags = if (tagsChanged && followsTemplateTags(shift)) after.tags else shift.tags,
                location = if (locationChanged && shift.location == before.location) after.location else shift.location,
            ),
        )
    }
}

/**
 * Per-day own field values for the cascade's shifts.
 * Only shifts with days they've made their own contribute groups — the
 * list maps 1:1 (in order) onto the shifts that HAVE own days, which
 * is exactly who gets applyEditToWholeSeries.
 */
fun CalendarState.ownValueCountsOf(
    cascade: List<ShiftCascade>,
): List<List<OwnValueCount>> = cascade
    .filter { hasDaysMadeItsOwn(it.shift) }
    .map { (shift, updated) -> ownValueCountsFor(shift, updated) }

fun CalendarState.writeGroupCascade(
    cascade: List<ShiftCascade>,
    keepOwnFields: Set<DeltaField> = emptySet(),
) {
    // Decided on the shift as it was before the edit: own days mean a whole-series edit, otherwise
    // a single update.
    cascade.forEach { (shift, updated) ->
        if (hasDaysMadeItsOwn(shift)) {
            // Days made its own: edit the WHOLE series so every variant follows.
            applyEditToWholeSeries(shift, updated, keepOwnFields)
        } else {
            repository.updateEvent(shift.startDate, shift.id, updated)
        }
    }
}
