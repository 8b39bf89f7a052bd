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
    occurrencesOf: (EventSeries) -> Collection<LocalDate> = { it.occurrencesForCalendarUi },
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
    val owners = remember(ruleKey) { group.rotaOwnersOf(daysOf) }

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
        { edits: ShiftEdits -> findLoop(shifts.applying(edits)) }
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

    var pointer by remember(group.id) { mutableStateOf<String?>(null) }
    val keys = shifts.map { shift ->
        ShiftKey(
            id = shift.id,
            title = shift.title,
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
                // An unchanged title only closes editing, so no rename is sent for it.
                if (draftTitle != group.title) onRename(draftTitle)
                isEditingTitle = false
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
                keys = keys,
                selected = selectedShiftId,
                onSelect = {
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
            icon = {},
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
            members = shifts.map { shift ->
                DeleteFamilyMember(
                    shift.title,
                    shift.eventColour.colourForTheme(theme).asComposeColor(),
                    rotaSummary(shift, null, daysOf(shift)),
                )
            },
            onSecondary = {
                confirmingDelete = false
                onDeleteKeepingShifts()
            },
            secondaryLabel = "Shifts",
        )
    }
}
