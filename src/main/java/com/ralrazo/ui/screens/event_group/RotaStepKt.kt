/*
 * Draws the group wizard's rota step, where shifts are put on days. A scrolling column holds a
 * header, the rota card and an optional Finish button, with a help button and a snackbar host
 * placed over it. The rota, the day counts per shift and the shown month's totals come from the
 * wizard's shifts through wizardRotaOf, daysPerShift and monthTotals. They are cached until a
 * shift's id or rule changes, or the shown month changes. Two local flags open the edit-shifts and
 * add-shift sheets, and clearing a month happens on the wizard first, before a snackbar offers to
 * undo it.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.HelpButton
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.EventFormHeader
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.number

/**
 * One help topic tag, shared by the header, the rota card and the Finish button, so help on any of
 * them leads to the same topic.
 */
private const val RotaTopic = "screen.group-rota"

/**
 * The default header is headerContent, built from this call's byDay and wizard, so a caller
 * passing its own header loses the back chip and the instruction that changes with the mode.
 */
@Composable
fun RotaStep(
    wizard: EventGroupWizardState,
    occurrencesOf: (EventDraft) -> Collection<LocalDate>,
    onFinish: () -> Unit,
    byDay: Boolean = false,
    onByDay: (Boolean) -> Unit = {},
    showFinish: Boolean = true,
    /** Duration of the snackbar shown after a month is cleared. */
    clearMonthSnackbarDuration: SnackbarDuration = SnackbarDuration.Indefinite,
    header: @Composable () -> Unit = { headerContent(byDay, wizard) },
) {
    val colors = LocalCalendarColors.current
    val ff = LocalBodyFontFamily.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // Read into a list once per composition, so the rota, the counts and the card all see the same
    // shifts in the same order.
    val shifts = wizard.shifts.toList()
    // Each shift's id and rule: the rota is recomputed only when one of these changes.
    val ruleKey = shifts.map { it.id to it.dslRule }
    // Keyed on ruleKey alone, so a new occurrencesOf lambda, or a change to a shift's name or
    // colour, does not rebuild the rota until some id or rule changes.
    val rota = remember(ruleKey) { wizardRotaOf(shifts, occurrencesOf) }
    val counts = remember(ruleKey) { daysPerShift(rota) }
    // Also keyed on rotaMonth, so paging to another month recomputes only these totals, not the
    // rota or the counts.
    val (monthShifts, monthMinutes) = remember(ruleKey, wizard.rotaMonth) {
        monthTotals(rota, shifts, wizard.rotaMonth)
    }
    // Null when no seed's id matches rotaSelectedId, and the card then gets a null name.
    val selected = wizard.seeds.firstOrNull { it.id == wizard.rotaSelectedId }
    // Only used for the note under Finish, which shows just when the rota has no days at all.
    val anyDays = rota.isNotEmpty()
    // Whether any rota day falls in the month currently shown.
    val monthHasDays = rota.keys.any { it.year == wizard.rotaMonth.year && it.month.number == wizard.rotaMonth.month }

    // Each flag lives only in this composition: its sheet is drawn while the flag is true, and
    // every callback of that sheet, dismiss included, sets it back to false.
    var editingShifts by remember { mutableStateOf(false) }
    if (editingShifts) {
        // Arguments in order are the title, the named seeds, the days-off code, then callbacks to
        // apply edits, to open one shift, and to dismiss.
        EditShiftsSheet(
            "New Group · ${wizard.resolvedGroupTitle()}",
            wizard.namedSeeds,
            wizard.daysOffCode,
            { wizard.applyShiftEdits(it); editingShifts = false },
            { e, s -> wizard.openShiftFromRota(e, s); editingShifts = false },
            { editingShifts = false },
        )
    }
    var addingShift by remember { mutableStateOf(false) }
    if (addingShift) {
        val theme = LocalCalendarThemeMode.current
        AddShiftSheet(
            "New Group · ${wizard.resolvedGroupTitle()}",
            remember { ShiftSeed(colour = wizard.nextSeedColour(theme)) },
            wizard.namedSeeds,
            wizard.daysOffCode,
            { wizard.addShift(it, returnToRota = true); addingShift = false },
            { addingShift = false },
        )
    }

    Box(Modifier.fillMaxSize().background(colors.bg)) {
        // Only this inner box scrolls, so the snackbar host in the outer box stays at the bottom
        // of the screen.
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 40.dp),
            ) {
                Column(Modifier.helpTopic(RotaTopic)) {
                    header()
                }
                Spacer(Modifier.height(16.dp))
                Box(Modifier.helpTopic(RotaTopic)) {
                    RotaCard(
                        wizard,
                        shifts,
                        rota,
                        selected?.name,
                        counts,
                        monthShifts,
                        monthMinutes,
                        monthHasDays,
                        occurrencesOf,
                        byDay,
                        onByDay,
                        {
                            // Clear the shown month, then offer to put the removed shifts back.
                            val before = wizard.clearShownMonth(occurrencesOf)
                            scope.launch {
                                // Dismissing a snackbar that is still showing makes its
                                // showSnackbar return Dismissed, so an earlier clear can no longer
                                // be undone once a new clear starts.
                                snackbar.currentSnackbarData?.dismiss()
                                // With the default Indefinite duration, this coroutine waits here
                                // until Undo, the dismiss action, or another clear ends the
                                // snackbar.
                                val result = snackbar.showSnackbar(
                                    message = "Month cleared",
                                    actionLabel = "Undo",
                                    withDismissAction = true,
                                    duration = clearMonthSnackbarDuration,
                                )
                                // Any other result, such as Dismissed, leaves the month cleared.
                                if (result == SnackbarResult.ActionPerformed) wizard.restoreShifts(before)
                            }
                        },
                        { editingShifts = true },
                        { addingShift = true },
                    )
                }
                if (showFinish) {
                    Spacer(Modifier.height(20.dp))
                    Button(
                        onClick = onFinish,
                        modifier = Modifier.fillMaxWidth().height(50.dp).helpTopic(RotaTopic),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.accent),
                    ) {
                        Text("Finish", fontFamily = ff)
                    }
                    if (!anyDays) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Nothing on any day yet is fine. You can put the shifts on days later, from the group's page.",
                            Modifier.fillMaxWidth(),
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontFamily = ff,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
            // Placed inside the scrolling box, so it scrolls away with the content rather than
            // staying pinned.
            HelpButton(Modifier.align(Alignment.TopEnd).padding(top = 2.dp))
        }

        // Declared after the scrolling box, so it is drawn on top of the content.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }
}

/** The rota step's heading: back to the shifts, the step badge, then what to do on this step. */
@Composable
private fun headerContent(byDay: Boolean, wizard: EventGroupWizardState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RotaBackChip(onClick = wizard::reopenShiftsStep)
        WizardStepBadge(wizard.step, "New Group · ${wizard.resolvedGroupTitle()}")
    }
    Spacer(Modifier.height(18.dp))
    // byDay chooses between two instructions, which match the card's two ways of putting shifts on
    // days.
    EventFormHeader(
        "Put The Shifts On Days",
        if (byDay)
            "Tap the first day, then tap each day’s shift in order."
        else
            "Pick a shift, then tap the days it is on. Change your mind by tapping again.",
    )
}
