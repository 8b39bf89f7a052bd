package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.delete
import obnotor.composeapp.generated.resources.edit
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.data.RuleLoop
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton

import kotlinx.datetime.LocalDate
import org.jetbrains.compose.resources.stringResource

@Composable
private fun EditDeleteRow(
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both buttons take weight 1f, so they split the row evenly.
        OutlinedButton(
            modifier = Modifier.weight(1f).height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.text),
            border = BorderStroke(1.dp, colors.border),
            onClick = onEdit,
        ) {
            Text(
                stringResource(Res.string.edit),
                fontFamily = bodyFont,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
        }
        Button(
            modifier = Modifier.weight(1f).height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
            onClick = onDelete,
        ) {
            Text(
                stringResource(Res.string.delete),
                fontFamily = bodyFont,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
        }
    }
}

// No-op defaults for the screen's callbacks.
private fun ignoreString(@Suppress("UNUSED_PARAMETER") it: String) { }
private fun ignoreMap(@Suppress("UNUSED_PARAMETER") it: Map<*, *>) { }
private fun ignoreBoolean(@Suppress("UNUSED_PARAMETER") it: Boolean) { }
private fun ignoreShiftEdits(@Suppress("UNUSED_PARAMETER") it: ShiftEdits) { }
private fun ignoreShiftEditsForSeries(
    @Suppress("UNUSED_PARAMETER") edits: ShiftEdits,
    @Suppress("UNUSED_PARAMETER") series: EventSeries,
) { }
/**
 * Default that never reports a loop for any list of shifts.
 */
private fun noRuleLoop(@Suppress("UNUSED_PARAMETER") it: List<EventSeries>): RuleLoop? = null

/**
 * A shift with no entry, or a null entry, counts as having no occurrences.
 */
private fun occurrencesFor(occurrences: Map<String, Set<LocalDate>?>, shift: EventSeries): Set<LocalDate> =
    occurrences[shift.id] ?: emptySet()

private fun findLoopForEdits(
    findLoop: (List<EventSeries>) -> RuleLoop?,
    shifts: List<EventSeries>,
    edits: ShiftEdits,
): RuleLoop? {
    // Only shifts whose trimmed new name differs from their current title are passed on, as copies
    // carrying the new title. Edits with unknown ids and unchanged names are dropped, so " Night "
    // against "Night" adds nothing. An empty list is still passed to findLoop.
    val renamed = edits.shifts.mapNotNull { e ->
        val src = shifts.find { it.id == e.id } ?: return@mapNotNull null
        if (src.title != e.name.trim()) src.copy(title = e.name.trim()) else null
    }
    return findLoop(renamed)
}

private fun renameDraftTitle(draftTitle: MutableState<String>, it: String) {
    writeDraftTitle(draftTitle, it)
}

private fun commitTitleEdit(
    onRename: (String) -> Unit,
    isEditingTitle: MutableState<Boolean>,
    draftTitle: MutableState<String>,
    group: EventSeries,
) {
    // Editing is closed first, so a blank or unchanged draft still leaves edit mode even though no
    // rename follows.
    writeIsEditingTitle(isEditingTitle,  false)
    // onRename gets the trimmed draft only when it is non-blank and differs from the group's
    // title.
    readDraftTitle(draftTitle).trim().takeIf { it.isNotBlank() && it != group.title }
        ?.let(onRename)
}

// Tapping a shift's chip selects it for painting and clears any erase mode.
private fun selectShift(selectedShiftId: MutableState<String>, erasing: MutableState<Boolean>, id: String) {
    writeSelectedShiftId(selectedShiftId,  id)
    writeErasing(erasing,  false)
}

// A tapped day either pins the By-day "detail" pointer or paints the selected shift.
private fun onDatePicked(
    byDay: Boolean,
    shifts: List<EventSeries>,
    daysOf: (EventSeries) -> List<LocalDate>,
    onPaintRules: (Map<EventSeries, List<LocalDate>>) -> Unit,
    pointer: MutableState<LocalDate?>,
    selectedShiftId: MutableState<String>,
    allowMany: MutableState<Boolean>,
    erasing: MutableState<Boolean>,
    date: LocalDate,
) {
    if (byDay) {
        writePointer(pointer,  date)
    } else {
        val painted = paintedRules(
            shifts = shifts,
            selectedShiftId = readSelectedShiftId(selectedShiftId),
            date = date,
            allowMany = readAllowMany(allowMany),
            erasing = readErasing(erasing),
            currentDaysOf = daysOf,
        )
        // An empty result means nothing changed, so the callback is skipped.
        if (painted.isNotEmpty()) onPaintRules(painted)
    }
}

private fun onMonthPicked(month: MutableState<LocalDate>, it: Month) {
    // Any month maps to its first day, e.g. March 2025 becomes 2025-03-01.
    writeMonth(month,  LocalDate(it.year, it.month, 1))
}

private fun rotaCodeFor(rotaCodes: Map<String, String>, id: String): String = rotaCodes[id] ?: ""

// Turning By-day on clears the detail pointer before passing the change on.
private fun onByDayToggled(
    onByDay: (Boolean) -> Unit,
    pointer: MutableState<LocalDate?>,
    on: Boolean,
) {
    // Only turning By-day on clears the pointer; turning it off keeps it.
    if (on) writePointer(pointer,  null)
    onByDay(on)
}
