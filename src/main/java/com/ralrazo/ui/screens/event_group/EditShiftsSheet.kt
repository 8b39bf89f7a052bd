/*
 * Provides two bottom sheets for editing a group's shifts: one edits every existing shift plus the
 * days-off code, the other sets up a single new shift. Each sheet holds its working copy in
 * remembered Compose state and rebuilds a ShiftEdits value on every recomposition. That value goes
 * through shiftEditClashes and problem to produce per-field clash messages and the one reason that
 * disables Continue. Both sheets draw through ShiftSheetFrame, which owns the Continue button and
 * hands back only the state it was last composed with.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.ui.screens.base_event.SectionLabel
import com.ralrazo.ui.sheets.AppBottomSheet

/** Why Continue is disabled: a shift with no name, or two holders sharing a code. */
fun ShiftEdits.problem(): String? = when {
    // The name check comes first, so an unnamed shift reports the name message even when codes
    // also clash.
    shifts.any { !it.isNamed } -> "Give every shift a name to continue."
    shiftEditClashes(this).isNotEmpty() -> "Give each shift its own code to continue."
    else -> null
}

/** Two things asking to be saved under the same short code — the shifts among
 *  themselves and, separately, a shift against Days Off — keyed by holder id.
 *  Days Off only joins in once some shift carries a code. */
fun shiftEditClashes(edits: ShiftEdits): Map<String, List<CodeHolder>> {
    // This matches the rule the edit sheet uses to show the Days Off row, so the days-off code is
    // only checked while the user can see and change it.
    val writesDaysOff = edits.shifts.any { it.code.isNotBlank() }
    // Shift names are trimmed so the clash message shows what will be saved. The days-off holder
    // uses the fixed id "days-off", which the sheets use to look up its clash entry.
    val asked =
        edits.shifts.map { CodeHolder(it.id, it.name.trim(), it.code) } +
            listOfNotNull(if (writesDaysOff) CodeHolder("days-off", "Day Off", edits.daysOffCode) else null)
    // The result is keyed by holder id, so a caller finds a row's clash with a single lookup by
    // that row's id.
    return codeClashes(asked)
}

/** Edits the names, colours and rota codes of a group's shifts, plus the
 *  days-off code; [onFullEdit] hands the edits over for one shift's full editor. */
@Composable
fun EditShiftsSheet(
    eyebrow: String,
    shifts: List<ShiftSeed>,
    daysOffCode: String,
    onContinue: (ShiftEdits) -> Unit,
    onFullEdit: (ShiftEdits, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured here so the Down and clear-focus calls in the row callbacks act on this screen's
    // focus.
    val focus = LocalFocusManager.current
    // remember has no key, so the list is copied from shifts only on first composition, and later
    // changes to the parameter are ignored. Being a snapshot state list, each in-place replacement
    // by change triggers recomposition.
    val rows = remember { shifts.toMutableStateList() }
    // Like rows, this is seeded once from daysOffCode and then owned by the sheet.
    var offCode by remember { mutableStateOf(daysOffCode) }
    // The shift whose colour panel is open, if any
    var openPickerFor by remember { mutableStateOf<String?>(null) }

    // Rebuilt from a fresh copy of rows on every recomposition, so clashes, problem and the
    // Continue callback always see the latest keystrokes.
    val edits = ShiftEdits(shifts = rows.toList(), daysOffCode = offCode)
    val clashes = shiftEditClashes(edits)
    val problem = edits.problem()

    // The onContinue lambda closes over this composition's edits. Continue cannot fire while
    // problem is non-null, so it only ever submits edits that passed both checks.
    ShiftSheetFrame(
        eyebrow = eyebrow,
        title = "Edit Shifts",
        help = "Their names, colours and the codes your rota uses. Tap › on a shift for its hours, alerts and everything else.",
        problem = problem,
        onContinue = { onContinue(edits) },
        onDismiss = onDismiss,
    ) {
        rows.forEach { seed ->
            val isOpen = openPickerFor == seed.id
            // onPickColour does not change colour here. It passes the current edits and this
            // shift's id to onFullEdit, so unsaved edits on the other rows travel with it.
            ShiftNameField(
                seed = seed,
                showColour = true,
                paletteFooter = isOpen,
                showsDisclosure = !isOpen,
                onNameChange = { name -> rows.change(seed.id) { it.copy(name = name) } },
                onPickColour = { onFullEdit(edits, seed.id) },
                onTap = {},
                onDisclosure = { openPickerFor = if (isOpen) null else seed.id },
                onSubmit = { focus.moveFocus(FocusDirection.Down) },
            )
            // While a shift's colour panel is open, its code field and inline clash message are
            // hidden. The disabling reason under Continue still reflects any clash.
            if (isOpen) {
                ShiftColourPanel(
                    seed = seed,
                    onColour = { colour -> rows.change(seed.id) { it.copy(colour = colour, colourIsAuto = false) } },
                    onClose = { openPickerFor = null },
                )
            } else {
                // The short code the rota writes for this shift, clashes called out right here.
                val clash = clashes[seed.id]?.let { clashMessage(seed.code, it) }
                // Every keystroke goes through RotaCodes.normalise before it is stored, so clash
                // checks always compare normalised codes.
                RotaCodeField(
                    code = seed.code,
                    clash = clash,
                    onCode = { value -> rows.change(seed.id) { it.copy(code = RotaCodes.normalise(value)) } },
                    onSubmit = { focus.moveFocus(FocusDirection.Down) },
                )
            }
            // This gap follows every shift, whether its colour panel or its code field is showing.
            Spacer(Modifier.height(9.dp))
        }
        // The Days Off row — only shown once some shift carries a code.
        if (rows.any { it.code.isNotBlank() }) {
            Spacer(Modifier.height(4.dp))
            SectionLabel("DAYS OFF")
            DaysOffField()
            // The "days-off" key matches the id given to the days-off holder in shiftEditClashes.
            val offClash = clashes["days-off"]?.let { clashMessage(offCode, it) }
            RotaCodeField(
                code = offCode,
                clash = offClash,
                onCode = { value -> offCode = RotaCodes.normalise(value) },
                onSubmit = { focus.clearFocus() },
                detail = "How the rota writes a day off",
            )
        }
    }
}

/** Names, colours and codes one new shift, checked against [existing] and the days-off code. */
@Composable
fun AddShiftSheet(
    eyebrow: String,
    seed: ShiftSeed,
    existing: List<ShiftSeed>,
    daysOffCode: String,
    onContinue: (ShiftSeed) -> Unit,
    onDismiss: () -> Unit,
) {
    val focus = LocalFocusManager.current
    // Seeded once from seed. The working copy then lives only in this sheet until Continue passes
    // it out.
    var row by remember { mutableStateOf(seed) }
    var pickerOpen by remember { mutableStateOf(false) }

    // The new row is checked together with the existing shifts. For example, if an existing shift
    // already has code E and the row is given E, the clash map gains an entry under the row's id.
    val clashes = shiftEditClashes(ShiftEdits(shifts = existing + row, daysOffCode = daysOffCode))
    val problem =
        when {
            !row.isNamed -> "Give the shift a name to continue."
            // Only the new row's entry is consulted, so clashes among the existing shifts alone do
            // not block adding a shift.
            clashes[row.id] != null -> "Give the shift its own code to continue."
            else -> null
        }

    ShiftSheetFrame(
        eyebrow = eyebrow,
        title = "Add Shift",
        help = "Its name, colour and the code your rota uses. Its hours come next, on its own page.",
        problem = problem,
        onContinue = { onContinue(row) },
        onDismiss = onDismiss,
    ) {
        ShiftNameField(
            seed = row,
            showColour = true,
            paletteFooter = pickerOpen,
            showsDisclosure = !pickerOpen,
            onNameChange = { name -> row = row.copy(name = name) },
            onTap = {},
            onDisclosure = { pickerOpen = !pickerOpen },
            onSubmit = { focus.moveFocus(FocusDirection.Down) },
        )
        if (pickerOpen) {
            ShiftColourPanel(
                seed = row,
                onColour = { colour -> row = row.copy(colour = colour, colourIsAuto = false) },
                onClose = { pickerOpen = false },
            )
        } else {
            // Uses the same lookup as the disabling check, so the inline message and the Continue
            // state agree.
            val clash = clashes[row.id]?.let { clashMessage(row.code, it) }
            RotaCodeField(
                code = row.code,
                clash = clash,
                onCode = { value -> row = row.copy(code = RotaCodes.normalise(value)) },
                onSubmit = { focus.clearFocus() },
            )
        }
    }
}

/** One editing step's frame — a grabber, eyebrow, title, help line, the step's
 *  own rows, and the Continue button with the reason it is disabled beneath it. */
@Composable
private fun ShiftSheetFrame(
    eyebrow: String,
    title: String,
    help: String,
    problem: String?,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
    rows: @Composable () -> Unit,
) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    AppBottomSheet(onDismiss = onDismiss, title = title) {
        // The padding is applied after verticalScroll, so it pads the scrolling content rather
        // than the viewport.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A small centred bar drawn in the border colour, the grabber.
            Box(Modifier.align(Alignment.CenterHorizontally).width(36.dp).height(4.dp).background(colors.border, RoundedCornerShape(2.dp)))
            Spacer(Modifier.height(12.dp))
            Text(
                text = eyebrow.uppercase(),
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 6.dp),
                color = colors.faint,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                letterSpacing = 1.2.sp,
            )
            Text(
                text = title,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colors.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
            )
            Text(
                text = help,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
                color = colors.muted,
                fontSize = 12.5.sp,
                fontFamily = bodyFont,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            rows()
            Spacer(Modifier.height(18.dp))
            // With a problem, the button is drawn at 40% accent alpha and its click is disabled,
            // so a blocked step cannot reach onContinue.
            Box(
                modifier =
                    Modifier.fillMaxWidth().height(48.dp)
                        .background(
                            if (problem == null) colors.accent else colors.accent.copy(alpha = 0.4f),
                            RoundedCornerShape(12.dp),
                        )
                        .clickable(enabled = problem == null, onClick = onContinue),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "Continue", color = colors.bg, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
            }
            // The disabling reason sits directly under the button only while one exists.
            if (problem != null) {
                Text(
                    text = problem,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = colors.danger,
                    fontSize = 12.sp,
                    fontFamily = bodyFont,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Replaces the first element with a matching id by update's result, in place. An unknown id is
 * silently ignored. On the sheet's snapshot list, this assignment is what triggers recomposition.
 */
private fun MutableList<ShiftSeed>.change(id: String, update: (ShiftSeed) -> ShiftSeed) {
    val index = indexOfFirst { it.id == id }
    if (index >= 0) this[index] = update(this[index])
}
