package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventSeries
import com.ralrazo.models.units.Month
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.DeleteFamilyMember
import com.ralrazo.ui.new_event.LoopMoment
import com.ralrazo.ui.new_event.RuleLoopSheet
import com.ralrazo.ui.screens.base_event.CenteredTitle
import com.ralrazo.ui.screens.base_event.EventColourDivider
import com.ralrazo.ui.screens.base_event.EventEyebrow
import com.ralrazo.ui.screens.base_event.PartnerTimes
import com.ralrazo.ui.screens.base_event.SectionLabel
import com.ralrazo.ui.screens.base_event.variants.VariantsDetailCard
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.ralrazo.LocalBodyFontFamily
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableState
import obnotor.composeapp.generated.resources.Res
import obnotor.composeapp.generated.resources.delete
import obnotor.composeapp.generated.resources.edit
import com.ralrazo.ui.adaptive.Button
import com.ralrazo.ui.adaptive.OutlinedButton
import org.jetbrains.compose.resources.stringResource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

/**
 * What a group looks and behaves like — an umbrella that does not happen by itself.
 *
 * @param occurrencesOf the days a shift lands on. Supplied by the caller so this screen
 * does not need a recurrence engine of its own.
 */
@Composable
fun EventGroupDetailScreen(
    group: EventSeries,
    ruleToNL: (rule: String, startDate: LocalDate?) -> String,
    onShiftClick: (EventSeries) -> Unit,
    onAddShift: () -> Unit,
    onEditShared: () -> Unit,
    onRename: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    onDeleteKeepingShifts: () -> Unit = {},
    onPaintRules: (Map<String, String>) -> Unit = {},
    onSeeDetailedRota: (() -> Unit)? = null,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)? = null,
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = ::listedDates,
    byDay: Boolean = false,
    onByDay: (Boolean) -> Unit = {},
    rotaCodes: Map<String, String> = emptyMap(),
    onEditShifts: (ShiftEdits) -> Unit = {},
    onFullEditShift: (ShiftEdits, EventSeries) -> Unit = { _, _ -> },
    findLoop: (List<EventSeries>) -> RuleLoop? = { null },
) {
    // Read here, in the composable, so a theme change recomposes with it.
    val colors = LocalCalendarColors.current
    val theme = LocalCalendarThemeMode.current

    val shifts = shiftsOf(group)

    // Occurrences depend on each shift's id, rule and start date, so they key on those
    // and recompute only when one of them changes.
    val ruleKey = shifts.map { Triple(it.id, it.dslRule, it.startDate) }
    val occurrences: Map<String, Set<LocalDate>> =
        remember(ruleKey) { shifts.associate { it.id to occurrencesOf(it).toSet() } }
    // A shift with no entry counts as landing on no day, rather than failing the lookup.
    val daysOf: (EventSeries) -> Collection<LocalDate> = { occurrences[it.id] ?: emptySet() }
    // Keyed the same as occurrences, so owners and daysOf always come from the same set of rules.
    val owners = remember(ruleKey) { rotaOwnersOf(group, daysOf) }

    // Which shift the picker has open. Remembered by id, not by object:
    // when the shift changes its start date the object changes, and
    // that must not be what makes the view close on itself.
    var selectedShiftId by remember(group.id) { mutableStateOf(shifts.firstOrNull()?.id) }
    // All of this screen's state is keyed on group.id, so opening another group starts clean.
    var allowMany by remember(group.id) { mutableStateOf(false) }
    var erasing by remember(group.id) { mutableStateOf(false) }
    var isEditingTitle by remember(group.id) { mutableStateOf(false) }
    // Also keyed on the title, so a rename from elsewhere replaces a stale draft.
    var draftTitle by remember(group.id, group.title) { mutableStateOf(group.title) }
    var confirmingDelete by remember(group.id) { mutableStateOf(false) }
    var editingShifts by remember(group.id) { mutableStateOf(false) }
    var refusedLoop by remember(group.id) { mutableStateOf<RuleLoop?>(null) }

    // A whole-grid save is checked for a rule loop before anything is saved.
    val loopFrom = remember(findLoop, shifts) {
        { edits: ShiftEdits -> findLoopForEdits(findLoop, shifts, edits) }
    }

    // Opens on the month of the first day a shift lands on, or on the group's start.
    var month by remember(group.id) {
        // Evaluated only when group.id changes. Later changes to owners do not move the month the
        // user is on. A group with no shift days opens on its start date.
        mutableStateOf(
            owners.keys.minOrNull() ?: group.startDate,
        )
    }
    // Only the month and year are kept. The day of the month is dropped here.
    val shownMonth = Month(month.month.number, month.year)
    val year = month.year
    val monthValue = month.month
    // Keyed on year and month number rather than on the date itself, so moving to another day of
    // the same month reuses the counts. A rule change still recomputes them through ruleKey.
    val counts = remember(ruleKey, year, monthValue) {
        // Shift days in the month on screen.
        shiftDaysIn(owners, month)
    }

    var pointer by remember(group.id) { mutableStateOf<LocalDate?>(null) }
    val keys = shifts.map { shift ->
        ShiftKey(
            id = shift.id,
            name = shift.title,
            code = rotaCodes[shift.id].orEmpty(),
            colour = shift.eventColour.colourForTheme(theme).asComposeColor(),
        )
    }
    // Null when the selected id is no longer among the shifts, for example after a deletion. The
    // times block is then hidden rather than showing a stale shift.
    val picked = shifts.find { it.id == selectedShiftId }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 18.dp, bottom = 32.dp),
    ) {

        // The eyebrow names the family; the line under the title names the fact the
        // whole screen holds up: this never happens, the shifts do.
        EventEyebrow("ROTAS & SHIFTS")

        Spacer(Modifier.height(4.dp))

        CenteredTitle(
            draftTitle,
            isEditingTitle,
            { isEditingTitle = true },
            { draftTitle = it },
            {
                commitTitleEdit(onRename, StateRelay(isEditingTitle) { isEditingTitle = it }, StateRelay(draftTitle) { draftTitle = it }, group)
            },
        )

        // The explanation sits under the title, on its own line.
        Spacer(Modifier.height(6.dp))
        Text(
            "Never happens on its own. Only the shifts do.",
            color = colors.muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(14.dp))
        EventColourDivider(group.eventColour.colourForTheme(theme).asComposeColor())

        if (keys.isNotEmpty()) {
            // The picker chooses which shift the view that follows is showing.
            Spacer(Modifier.height(12.dp))
            // Picking another shift also turns erasing off, so a new selection never starts in
            // erase mode.
            ShiftPickerChips(
                shifts = keys,
                pickedId = selectedShiftId,
                onPick = {
                    selectedShiftId = it
                    erasing = false
                },
            )
        }

        // All-day shifts have no times to show.
        if (picked != null && !picked.allDay) {
            // What the selected shift takes; tapping it opens the shift.
            Spacer(Modifier.height(10.dp))
            Column(
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onShiftClick(picked) },
            ) {
                PartnerTimes(picked, true)
            }
        }

        Spacer(Modifier.height(16.dp))
        VariantsDetailCard(
            group,
            ruleToNL,
            onAddShift,
            onShiftClick,
            "SHIFTS \u00b7 ${shifts.size}",
            "The only part of this group that happens",
            {
                // Called on the outer Column's scope, because ShiftsRotaBody needs that receiver
                // and this lambda does not provide it.
                this@Column.ShiftsRotaBody(
                    shifts = shifts,
                    owners = owners,
                    shownMonth = shownMonth,
                    byDay = byDay,
                    pointer = pointer,
                    onPointer = { pointer = it },
                    selectedShiftId = selectedShiftId,
                    onSelectShift = { selectedShiftId = it },
                    allowMany = allowMany,
                    onAllowMany = { allowMany = it },
                    erasing = erasing,
                    onErasing = { erasing = it },
                    daysOf = daysOf,
                    onPaintRules = onPaintRules,
                    month = month,
                    onMonth = { month = it },
                    onSeeDetailedRota = onSeeDetailedRota,
                    rotaCodes = rotaCodes,
                    onEditShiftOnDay = onEditShiftOnDay,
                    onShiftClick = onShiftClick,
                    keys = keys,
                    group = group,
                    onByDay = onByDay,
                    counts = counts,
                    onAddShift = onAddShift,
                )
            },
        ) { editingShifts = true }

        Spacer(Modifier.height(16.dp))

        // Whatever is fixed across every shift belongs to the group, not repeated inside
        // each. One set of tiles, stated once.
        SectionLabel("EVERY SHIFT TAKES")
        GroupHoursBlock(group, onEditShared)

        Spacer(Modifier.height(20.dp))
        GroupSharedTiles(group, onEditShared)

        Spacer(Modifier.height(20.dp))
        SectionLabel("ADD TO EVERY SHIFT")
        GroupAddedTiles(group, onEditShared)

        EditDeleteRow(
            onEditShared,
            { confirmingDelete = true },
        )
    }

    // Every save from the sheet is checked for a rule loop first, so nothing has moved
    // when one is refused.
    if (editingShifts) {
        EditShiftsSheet(
            "${group.title} \u00b7 ${shifts.size} ${if (shifts.size == 1) "Shift" else "Shifts"}",
            shifts.map {
                ShiftSeed(it.id, it.title, it.eventColour, false, rotaCodes[it.id].orEmpty())
            },
            rotaCodes[group.id].orEmpty(),
            { edits ->
                val loop = loopFrom(edits)
                // A refused save leaves the sheet open and calls nothing, so the caller never sees
                // an edit that would loop.
                if (loop != null) {
                    refusedLoop = loop
                } else {
                    onEditShifts(edits)
                    editingShifts = false
                }
            },
            { edits, id ->
                val loop = loopFrom(edits)
                if (loop != null) {
                    refusedLoop = loop
                } else {
                    // The sheet closes before the full editor opens. If the id matches no shift,
                    // nothing happens and the sheet stays open.
                    shifts.firstOrNull { it.id == id }?.let { shift ->
                        editingShifts = false
                        onFullEditShift(edits, shift)
                    }
                }
            },
            { editingShifts = false },
        )
    }

    // A refused save shows the loop it would have made.
    val loop = refusedLoop
    // Copied into a local val first, because a delegated var cannot be smart-cast to non-null.
    if (loop != null) {
        // Closing this only clears refusedLoop. editingShifts is untouched, so the edit sheet is
        // still open underneath with the refused edits not applied.
        RuleLoopSheet(
            loop,
            ruleToNL,
            { refusedLoop = null },
            null,
            LoopMoment.Renaming,
        )
    }

    if (confirmingDelete) {
        // Both delete paths close the dialog before calling out, so it does not stay up while the
        // group is removed.
        ConfirmDeleteDialog(
            group.title,
            {
                confirmingDelete = false
                onDelete()
            },
            { confirmingDelete = false },
            "The group never happens on its own, but its shifts do.",
            variants = shifts.map { shift ->
                DeleteFamilyMember(
                    shift.title,
                    shift.eventColour.colourForTheme(theme).asComposeColor(),
                    rotaSummary(shift, null, daysOf(shift)),
                )
            },
            onKeepVariants = {
                confirmingDelete = false
                onDeleteKeepingShifts()
            },
            familyWord = "Shifts",
        )
    }
}

// Explains how tapping a day works in the current rota mode, with an edit
// action for the selected shift when one is selected and not erasing.
@Composable
private fun RotaHint(
    selected: EventSeries?,
    erasing: Boolean,
    allowMany: Boolean,
    onEdit: (() -> Unit)?,
) {
    RotaHintLine(
        text = when {
            // Erasing is checked first so its hint wins even when a shift is selected, and the
            // null check comes before allowMany so the later branches can read selected.title.
            erasing -> "Tap a day to take everything off it."
            selected == null -> "Add a shift first, then tap the days it is on."
            allowMany -> "Tap a day to put ${selected.title} on it. Two shifts can share a day."
            else -> "Tap a day to put ${selected.title} on it."
        },
        action = if (!erasing && selected != null && onEdit != null) "Edit ${selected.title}" else null,
        onAction = onEdit,
    )
}

// A muted hint text with an optional clickable action on the right.
@Composable
fun RotaHintLine(
    text: String,
    action: String?,
    onAction: (() -> Unit)?,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the hint all leftover width, so long text wraps and the action stays at the
        // right edge.
        Text(
            text = text,
            color = colors.muted,
            fontSize = 12.sp,
            fontFamily = bodyFont,
            modifier = Modifier.weight(1f),
        )
        // Both must be non-null: a label without a callback is never shown, and the check lets
        // clickable take onAction.
        if (action != null && onAction != null) {
            // The outer padding spaces it from the hint outside the clipped ripple, and the inner
            // padding widens the tap area.
            Text(
                text = action,
                color = colors.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 6.dp, vertical = 3.dp),
            )
        }
    }
}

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
    draftTitle.value = it
}

private fun commitTitleEdit(
    onRename: (String) -> Unit,
    isEditingTitle: MutableState<Boolean>,
    draftTitle: MutableState<String>,
    group: EventSeries,
) {
    // Editing is closed first, so a blank or unchanged draft still leaves edit mode even though no
    // rename follows.
    isEditingTitle.value = false
    // onRename gets the trimmed draft only when it is non-blank and differs from the group's
    // title; otherwise the draft goes back to the group's title.
    draftTitle.value.trim().takeIf { it.isNotBlank() && it != group.title }
        ?.let(onRename) ?: run { draftTitle.value = group.title }
}

// Tapping a shift's chip selects it for painting and clears any erase mode.
private fun selectShift(selectedShiftId: MutableState<String?>, erasing: MutableState<Boolean>, id: String) {
    selectedShiftId.value = id
    erasing.value = false
}

// A tapped day either pins the By-day "detail" pointer or paints the selected shift.
private fun onDatePicked(
    byDay: Boolean,
    shifts: List<EventSeries>,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    pointer: MutableState<LocalDate?>,
    selectedShiftId: MutableState<String?>,
    allowMany: MutableState<Boolean>,
    erasing: MutableState<Boolean>,
    date: LocalDate,
) {
    if (byDay) {
        pointer.value = date
    } else {
        val painted = paintedRules(
            shifts = shifts,
            selectedId = selectedShiftId.value,
            date = date,
            allowMany = allowMany.value,
            erasing = erasing.value,
            occurrencesOf = daysOf,
        )
        // An empty result means nothing changed, so the callback is skipped.
        if (painted.isNotEmpty()) onPaintRules(painted)
    }
}

private fun onMonthPicked(month: MutableState<LocalDate>, it: Month) {
    // Any month maps to its first day, e.g. March 2025 becomes 2025-03-01.
    month.value = LocalDate(it.year, it.month, 1)
}

private fun rotaCodeFor(rotaCodes: Map<String, String>, id: String): String = rotaCodes[id] ?: ""

// Turning By-day on clears the detail pointer before passing the change on.
private fun onByDayToggled(
    onByDay: (Boolean) -> Unit,
    pointer: MutableState<LocalDate?>,
    on: Boolean,
) {
    // Only turning By-day on clears the pointer; turning it off keeps it.
    if (on) pointer.value = null
    onByDay(on)
}

// Helpers for the event group detail screen: the shift tap handler, the "allow many" switch
// handler, and the composable block that shows the hint line for the chosen day or the
// selected shift.
// Members used here and declared elsewhere in the file:
//
// private fun RotaHint(selected: EventSeries?, erasing: Boolean, allowMany: Boolean, onEdit: (() -> Unit)?)
// private fun PointerHintLine(hint: AnnotatedString, actions: List<Pair<String, () -> Unit>>)
// private fun setSelectedShiftId(selectedShiftId: MutableState<String>, s: String)
// private fun getAllowMany(allowMany: MutableState<Boolean>): Boolean
// private fun setAllowMany(allowMany: MutableState<Boolean>, value: Boolean)
// private fun getErasing(erasing: MutableState<Boolean>): Boolean
// private fun setErasing(erasing: MutableState<Boolean>, value: Boolean)
// private fun getPointer(pointer: MutableState<LocalDate?>): LocalDate?
// private fun movePointer(pointer: MutableState<LocalDate?>, month: MutableState<LocalDate>, to: LocalDate)
private fun handlePaint(
    id: String,
    byDay: Boolean,
    selectedShiftId: MutableState<String?>,
    erasing: MutableState<Boolean>,
    pointer: MutableState<LocalDate?>,
    shifts: List<EventSeries>,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    allowMany: MutableState<Boolean>,
    month: MutableState<LocalDate>,
) {
    if (!byDay) {
        // Outside day-by-day mode a tap selects the shift and leaves erase mode.
        selectedShiftId.value = id
        erasing.value = false
        return
    }
    // In day-by-day mode a tap does nothing until a day has been chosen.
    val date = pointer.value ?: return
    val rules = placedRules(shifts, id, date, allowMany.value, daysOf)
    // When placedRules returns nothing, onPaintRules is not called, but the pointer still moves
    // on.
    if (rules.isNotEmpty()) {
        onPaintRules(rules)
    }
    // Each tap moves the pointer one day ahead, so repeated taps fill consecutive days.
    // movePointer also takes the month state, so a step past the month end can change the shown
    // month.
    movePointer(pointer, month, date.nextDay())
}

private fun onAllowManyChange(allowMany: MutableState<Boolean>, it: Boolean) {
    allowMany.value = it
}

/**
 * Hint line: in day-by-day mode the pointer hint with an edit action per shift on the
 * chosen day, otherwise the rota hint for the selected shift.
 */
@Composable
private fun ColumnScope.ShiftActions(
    byDay: Boolean,
    selected: EventSeries?,
    pointer: LocalDate?,
    dayShiftIds: Map<LocalDate, List<String>>,
    shifts: List<EventSeries>,
    allowMany: Boolean,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)?,
    erasing: Boolean,
    onShiftClick: (EventSeries) -> Unit,
) {
    when {
        byDay && pointer == null -> TapADayToStart()
        byDay -> {
            // Pointer is non-null here because the branch above takes the null case. A day with no
            // shifts yields an empty list, and ids with no matching shift are dropped.
            val shiftsHere = dayShiftIds[pointer].orEmpty()
                .mapNotNull { id -> shifts.firstOrNull { it.id == id } }
            val hint = annotated(pointerHint(pointer, shiftsHere.map { it.title }, allowMany))
            // Each shift on the chosen day gets its own edit action.
            val date = pointer
            // The date check gives the edit lambdas a non-null date; with no callback there are no
            // edit actions.
            val actions = if (date != null && onEditShiftOnDay != null) {
                shiftsHere.map { shift ->
                    "Edit ${shift.title}" to remember(onEditShiftOnDay, shift, date) { { onEditShiftOnDay(shift, date) } }
                }
            } else {
                emptyList()
            }
            PointerHintLine(hint, actions)
        }
        else -> RotaHint(
            selected = selected,
            erasing = erasing,
            allowMany = allowMany,
            onEdit = selected?.let { sel -> remember(onShiftClick, sel) { { onShiftClick(sel) } } },
        )
    }
}

@Composable
private fun shiftKeypadSection(
    keys: List<ShiftKey>,
    rotaCodes: Map<String, String>,
    group: EventSeries,
    byDay: Boolean,
    pointerDelegate: MutableState<LocalDate?>,
    onByDay: (Boolean) -> Unit,
    counts: Map<String, Int>,
    selectedShiftIdDelegate: MutableState<String?>,
    erasingDelegate: MutableState<Boolean>,
    shifts: List<EventSeries>,
    allowManyDelegate: MutableState<Boolean>,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    monthDelegate: MutableState<LocalDate>,
    onAddShift: () -> Unit,
) {
    ShiftKeypad(
        keys = keys,
        daysOffCode =
            rotaCodes[group.id].orEmpty(),
        oneDayAtATime = byDay,
        onOneDayAtATime = { onKeypadDayToggle(onByDay, pointerDelegate, it) },
        pickedId =
            if (byDay) {
                null
            } else if (erasingDelegate.value) {
                ERASE
            } else {
                selectedShiftIdDelegate.value
            },
        counts = counts,
        onShift = { shiftId ->
            onKeypadShiftPick(
                byDay,
                selectedShiftIdDelegate,
                erasingDelegate,
                pointerDelegate,
                shifts,
                daysOf,
                onPaintRules,
                allowManyDelegate,
                monthDelegate,
                shiftId,
            )
        },
        // Outside day-by-day mode this arms erasing; in it, the pointed day is
        // cleared and the pointer steps to the next day.
        onDayOff = {
            if (!byDay) {
                erasingDelegate.value = true
            } else {
                pointerDelegate.value?.let { p ->
                    val clears = clearedRules(shifts, p, daysOf)
                    // Nothing is sent when the day holds no shifts, but the pointer still
                    // advances.
                    if (clears.isNotEmpty()) onPaintRules(clears)
                    movePointer(pointerDelegate, monthDelegate, p.nextDay())
                }
            }
        },
        onBack = {
            pointerDelegate.value?.let { p ->
                movePointer(pointerDelegate, monthDelegate, p.previousDay())
            }
        },
        onSkip = {
            pointerDelegate.value?.let { p ->
                movePointer(pointerDelegate, monthDelegate, p.nextDay())
            }
        },
        onAddShift = onAddShift,
        waitingForDay = byDay && pointerDelegate.value == null,
        addBeside = allowManyDelegate.value,
        onAddBeside = { onKeypadAllowMany(allowManyDelegate, it) },
    )
}

// Keypad value marking the erase key as the active one.
private const val ERASE = "off"

@Composable
private fun shiftRotaContent(
    shifts: List<EventSeries>,
    owners: Map<LocalDate, List<String>>,
    shownMonth: Month,
    byDay: Boolean,
    pointerDelegate: MutableState<LocalDate?>,
    selectedShiftIdDelegate: MutableState<String?>,
    allowManyDelegate: MutableState<Boolean>,
    erasingDelegate: MutableState<Boolean>,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    monthDelegate: MutableState<LocalDate>,
    onSeeDetailedRota: (() -> Unit)?,
    rotaCodes: Map<String, String>,
    detailScope: ColumnScope,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)?,
    onShiftClick: (EventSeries) -> Unit,
    keys: List<ShiftKey>,
    group: EventSeries,
    onByDay: (Boolean) -> Unit,
    counts: Map<String, Int>,
    onAddShift: () -> Unit,
) {
    // Null when the selected id matches no shift, which leaves the detail panel without a title or
    // edit action.
    val selected = shifts.find { it.id == selectedShiftIdDelegate.value }
    RotaGrid(
        shifts = shifts,
        owners = owners,
        selectedShiftId = selectedShiftIdDelegate.value,
        month = shownMonth,
        onToggle = { date ->
            onDatePicked(
                byDay,
                shifts,
                daysOf,
                onPaintRules,
                pointerDelegate,
                selectedShiftIdDelegate,
                allowManyDelegate,
                erasingDelegate,
                date,
            )
        },
        onMonth = { onRotaMonthChange(monthDelegate, it) },
        onSeeDetail = onSeeDetailedRota,
        erasing = erasingDelegate.value,
        hint = {
            shiftDetailContent(
                byDay,
                detailScope,
                selected,
                pointerDelegate,
                owners,
                shifts,
                allowManyDelegate,
                onEditShiftOnDay,
                erasingDelegate,
                onShiftClick,
            )
        },
        byDay = byDay,
        pointer = pointerDelegate.value,
        codeOf = { id -> rotaCodeOf(rotaCodes, id) },
        below = {
            shiftKeypadSection(
                keys,
                rotaCodes,
                group,
                byDay,
                pointerDelegate,
                onByDay,
                counts,
                selectedShiftIdDelegate,
                erasingDelegate,
                shifts,
                allowManyDelegate,
                daysOf,
                onPaintRules,
                monthDelegate,
                onAddShift,
            )
        },
    )
}

private fun onRotaMonthChange(monthDelegate: MutableState<LocalDate>, month: Month) {
    // The grid reports a whole month, so the state is pinned to its first day; any month maps to
    // day 1.
    monthDelegate.value = LocalDate(month.year, month.month, 1)
}

/**
 * An id with no code yields an empty label rather than null.
 */
private fun rotaCodeOf(rotaCodes: Map<String, String>, id: String): String =
    rotaCodes[id].orEmpty()

private fun onKeypadDayToggle(onByDay: (Boolean) -> Unit, pointerDelegate: MutableState<LocalDate?>, on: Boolean) {
    onByDay(on)
    // Leaving day-by-day mode drops the pointer so no stale cursor shows when the mode is turned
    // back on.
    if (!on) pointerDelegate.value = null
}

private fun onKeypadAllowMany(allowManyDelegate: MutableState<Boolean>, on: Boolean) {
    allowManyDelegate.value = on
}

/**
 * Routes a keypad shift key either to stamping the pointed day or to choosing the paint swatch.
 */
private fun onKeypadShiftPick(
    byDay: Boolean,
    selectedShiftIdDelegate: MutableState<String?>,
    erasingDelegate: MutableState<Boolean>,
    pointerDelegate: MutableState<LocalDate?>,
    shifts: List<EventSeries>,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    allowManyDelegate: MutableState<Boolean>,
    monthDelegate: MutableState<LocalDate>,
    shiftId: String,
) {
    if (byDay) {
        // Day-by-day mode stamps at the pointer, so without a pointed day a pick does nothing.
        val target = pointerDelegate.value ?: return
        // The picked shift is toggled on the pointed day; other shifts leave it unless several
        // may share a day.
        onPaintRules(
            placedRules(shifts, shiftId, target, allowManyDelegate.value, daysOf),
        )
        // stamping a day moves the pointer to the next day
        movePointer(pointerDelegate, monthDelegate, target.nextDay())
    } else {
        // Outside day-by-day mode a pick just selects the swatch and always leaves erase mode.
        selectedShiftIdDelegate.value = shiftId
        erasingDelegate.value = false
    }
}

/**
 * The line over the grid for the selected shift or the pointed day, with its edit actions.
 */
@Composable
private fun shiftDetailContent(
    byDay: Boolean,
    columnScope: ColumnScope,
    selected: EventSeries?,
    pointerDelegate: MutableState<LocalDate?>,
    owners: Map<LocalDate, List<String>>,
    shifts: List<EventSeries>,
    allowManyDelegate: MutableState<Boolean>,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)?,
    erasingDelegate: MutableState<Boolean>,
    onShiftClick: (EventSeries) -> Unit,
) {
    columnScope.ShiftActions(
        byDay = byDay,
        selected = selected,
        pointer = pointerDelegate.value,
        dayShiftIds = owners,
        shifts = shifts,
        allowMany = allowManyDelegate.value,
        onEditShiftOnDay = onEditShiftOnDay,
        erasing = erasingDelegate.value,
        onShiftClick = onShiftClick,
    )
}

/**
 * The rota under the shifts card: the hint line, the month grid and the shift keypad. The
 * screen holds the state; each piece reads and writes it through [StateRelay].
 */
@Composable
private fun ColumnScope.ShiftsRotaBody(
    shifts: List<EventSeries>,
    owners: Map<LocalDate, List<String>>,
    shownMonth: Month,
    byDay: Boolean,
    pointer: LocalDate?,
    onPointer: (LocalDate?) -> Unit,
    selectedShiftId: String?,
    onSelectShift: (String?) -> Unit,
    allowMany: Boolean,
    onAllowMany: (Boolean) -> Unit,
    erasing: Boolean,
    onErasing: (Boolean) -> Unit,
    daysOf: (EventSeries) -> Collection<LocalDate>,
    onPaintRules: (Map<String, String>) -> Unit,
    month: LocalDate,
    onMonth: (LocalDate) -> Unit,
    onSeeDetailedRota: (() -> Unit)?,
    rotaCodes: Map<String, String>,
    onEditShiftOnDay: ((EventSeries, LocalDate) -> Unit)?,
    onShiftClick: (EventSeries) -> Unit,
    keys: List<ShiftKey>,
    group: EventSeries,
    onByDay: (Boolean) -> Unit,
    counts: Map<String, Int>,
    onAddShift: () -> Unit,
) {
    shiftRotaContent(
        shifts = shifts,
        owners = owners,
        shownMonth = shownMonth,
        byDay = byDay,
        pointerDelegate = StateRelay(pointer, onPointer),
        selectedShiftIdDelegate = StateRelay(selectedShiftId, onSelectShift),
        allowManyDelegate = StateRelay(allowMany, onAllowMany),
        erasingDelegate = StateRelay(erasing, onErasing),
        daysOf = daysOf,
        onPaintRules = onPaintRules,
        monthDelegate = StateRelay(month, onMonth),
        onSeeDetailedRota = onSeeDetailedRota,
        rotaCodes = rotaCodes,
        detailScope = this,
        onEditShiftOnDay = onEditShiftOnDay,
        onShiftClick = onShiftClick,
        keys = keys,
        group = group,
        onByDay = onByDay,
        counts = counts,
        onAddShift = onAddShift,
    )
}

/**
 * A value the screen holds, handed to the rota pieces as state: reads give the value as
 * composed, writes go back to the screen through [write].
 */
private class StateRelay<T>(private val read: T, private val write: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = read
        set(v) = write(v)

    override fun component1(): T = read

    override fun component2(): (T) -> Unit = write
}

/** The pointer hint as shown: the day in bold, then the rest. */
private fun annotated(hint: PointerHint): AnnotatedString = buildAnnotatedString {
    hint.day?.let { day ->
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(day) }
        append(" ")
    }
    append(hint.rest)
}

// Top-level helpers of the event group detail screen: the shift edit and delete confirmation
// handlers, the pointer move, and the edit and delete button labels.

// The edits are applied only when no rule loop refuses them.
private fun applyShiftEdits(
    edits: ShiftEdits,
    loopFrom: (ShiftEdits) -> RuleLoop?,
    onEditShifts: (ShiftEdits) -> Unit,
    refusedLoop: MutableState<RuleLoop?>,
    editingShifts: MutableState<Boolean>,
) {
    // Assigned on every call, so an accepted edit also clears a loop refused earlier; a non-null
    // result keeps the editor open and the edits unapplied.
    refusedLoop.value = loopFrom(edits)
    if (refusedLoop.value == null) {
        editingShifts.value = false
        onEditShifts(edits)
    }
}

// Like applyShiftEdits, then opens the full editor for the shift with the given id, if it exists.
private fun applyShiftEditsAndOpenShift(
    edits: ShiftEdits,
    id: String,
    loopFrom: (ShiftEdits) -> RuleLoop?,
    shifts: List<EventSeries>,
    refusedLoop: MutableState<RuleLoop?>,
    editingShifts: MutableState<Boolean>,
    onFullEditShift: (ShiftEdits, EventSeries) -> Unit,
) {
    refusedLoop.value = loopFrom(edits)
    if (refusedLoop.value == null) {
        editingShifts.value = false
        // If no shift has this id, the editor still closes and no callback receives the edits.
        shifts.firstOrNull { it.id == id }?.let { onFullEditShift(edits, it) }
    }
}

private fun movePointer(
    pointer: MutableState<LocalDate?>,
    month: MutableState<LocalDate>,
    to: LocalDate,
) {
    // The shown month always snaps to day 1 of the pointer's month, so the 17th of a month gives
    // the 1st of that month.
    pointer.value = to
    month.value = LocalDate(to.year, to.month, 1)
}

private fun confirmDelete(
    confirmingDelete: MutableState<Boolean>,
    onDelete: () -> Unit,
) {
    // Closed before the callback, so the dialog is dismissed even if onDelete throws.
    confirmingDelete.value = false
    onDelete()
}

private fun confirmDeleteKeepingShifts(
    confirmingDelete: MutableState<Boolean>,
    onDeleteKeepingShifts: () -> Unit,
) {
    confirmingDelete.value = false
    onDeleteKeepingShifts()
}

@Composable
private fun RowScope.editLabel(bodyFont: FontFamily) {
    Text(
        "Edit",
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}

@Composable
private fun RowScope.deleteLabel(bodyFont: FontFamily) {
    // Unlike editLabel, the colour is onAccent rather than the inherited content colour.
    Text(
        "Delete",
        color = LocalCalendarColors.current.onAccent,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = bodyFont,
    )
}
