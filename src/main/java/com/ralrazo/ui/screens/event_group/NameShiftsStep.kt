/*
 * Renders the group wizard's naming step from EventGroupWizardState and sends every edit back
 * through the wizard's methods. The only local state is which seed's colour panel is open. One
 * effect keeps an empty seed at the end of the list. Another asks nameShiftsStepGuess for a colour
 * once a seed's name has stayed unchanged for 350 ms. rotaCodeClashes is read once per composition
 * and serves both to block Continue and to mark each clashing code field, including the days-off
 * one under the key days-off.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.help.helpTopic
import com.ralrazo.ui.new_event.EventFormHeader
import com.ralrazo.ui.screens.base_event.SectionLabel
import kotlinx.coroutines.delay

/** Quiet period before a typed shift name is sent for a colour guess. */
private const val GuessDelayMs = 350L

/**
 * The wizard's first step: the group's name, then one row per kind of shift, each with its
 * colour and, once any shift has one, the codes the rota writes. An empty row always waits at
 * the end for the next shift. Continue needs one named shift and no clashing codes.
 */
@Composable
fun NameShiftsStep(wizard: EventGroupWizardState, onCancel: () -> Unit) {
    val colors = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // The theme mode is handed to the wizard whenever it adds or removes seeds.
    val theme = LocalCalendarThemeMode.current
    val focus = LocalFocusManager.current
    // The shift whose colour panel is open, if any; one at a time.
    var openPickerFor by remember { mutableStateOf<String?>(null) }

    // Naming the last row adds a fresh one after it.
    val lastNamed = wizard.seeds.lastOrNull()?.isNamed
    // The key is whether the last seed is named, or null with no seeds. The effect therefore runs
    // when the step first shows and again only when that value changes, e.g. when the first letter
    // is typed into the empty last row.
    LaunchedEffect(lastNamed) { wizard.ensureTrailingSeed(theme) }

    val clashes = wizard.rotaCodeClashes
    // An empty wizard is checked first, so it shows the naming message even if codes also clash.
    // problem being null is what enables Continue below.
    val problem = when {
        wizard.namedSeeds.isEmpty() -> "Name at least one shift to continue."
        clashes.isNotEmpty() -> "Give each shift its own code to continue."
        else -> null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 12.dp, bottom = 40.dp)
            .helpTopic("screen.group-name-shifts"),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge's title comes from resolvedGroupTitle, so it follows the typed name or its
            // fallback.
            WizardStepBadge(wizard.step, "New Group · ${wizard.resolvedGroupTitle()}")
            Text(
                "Cancel",
                color = colors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = bodyFont,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(18.dp))
        EventFormHeader(
            "Name The Shifts",
            "One row for each kind of shift on the rota, such as Early, Late and Nights.",
        )

        Spacer(Modifier.height(20.dp))
        SectionLabel("GROUP")
        // The placeholder is the title the group takes if nothing is typed.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .border(1.dp, colors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint sits under the text field in the same Box and is drawn only while the name
            // is empty.
            if (wizard.groupName.isEmpty()) {
                Text(wizard.groupNamePlaceholder(), color = colors.faint, fontSize = 15.sp, fontFamily = bodyFont)
            }
            BasicTextField(
                value = wizard.groupName,
                onValueChange = { wizard.groupName = it },
                singleLine = true,
                textStyle = TextStyle(color = colors.text, fontSize = 15.sp, fontFamily = bodyFont, fontWeight = FontWeight.SemiBold),
                cursorBrush = SolidColor(colors.accent),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("SHIFTS")
        // Every seed gets a name row, including the empty one at the end. The code field and
        // Remove appear only for named seeds whose panel is closed.
        wizard.seeds.forEach { seed ->
            val isOpen = openPickerFor == seed.id
            // A colour is guessed from the name once typing settles, for as long as the colour
            // has not been picked by hand; a guess for an old name is dropped by the wizard.
            LaunchedEffect(seed.id, seed.name) {
                // Hand-picked colours and unnamed seeds are skipped. Because the effect restarts
                // on every name change, each keystroke cancels the pending delay, so only a name
                // left alone for 350 ms is guessed.
                if (!seed.colourIsAuto || !seed.isNamed) return@LaunchedEffect
                delay(GuessDelayMs)
                // The guess receives the other named seeds' colours. For example, with Early and
                // Late named, a change to Nights passes those two colours.
                val others = wizard.namedSeeds.filter { it.id != seed.id }.map { it.colour }
                // A null guess leaves the colour unchanged.
                nameShiftsStepGuess(seed.name, others)?.let { wizard.applyGuessedColour(seed.id, seed.name, it) }
            }
            // With showColour set and no disclosure, the swatch is the way into the panel. It
            // calls onDisclosure, which toggles this seed's panel and closes any other, since
            // openPickerFor holds a single id.
            ShiftNameField(
                seed = seed,
                showColour = true,
                paletteFooter = isOpen,
                showsDisclosure = false,
                onNameChange = { name -> wizard.renameSeed(seed.id, name) },
                onTap = {},
                onDisclosure = { openPickerFor = if (isOpen) null else seed.id },
                onSubmit = { focus.moveFocus(FocusDirection.Down) },
            )
            // While the panel is open, it replaces this seed's code field and Remove until Done
            // clears openPickerFor.
            if (isOpen) {
                ShiftColourPanel(
                    seed = seed,
                    onColour = { colour -> wizard.recolourSeed(seed.id, colour) },
                    onClose = { openPickerFor = null },
                )
            } else if (seed.isNamed) {
                // clashes is keyed by seed id; the message is built from this seed's code and its
                // clash entry.
                val clash = clashes[seed.id]?.let { clashMessage(seed.code, it) }
                RotaCodeField(
                    code = seed.code,
                    clash = clash,
                    onCode = { value -> wizard.recodeSeed(seed.id, value) },
                    onSubmit = { focus.moveFocus(FocusDirection.Down) },
                )
                // Remove is offered only for named seeds, so the empty row at the end cannot be
                // removed from here.
                Text(
                    "Remove",
                    color = colors.muted,
                    fontSize = 12.sp,
                    fontFamily = bodyFont,
                    modifier = Modifier
                        .align(Alignment.End)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { wizard.removeSeed(seed.id, theme) }
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                )
            }
            Spacer(Modifier.height(9.dp))
        }

        // Days off are asked for only once some shift carries a code.
        if (wizard.asksForDaysOffCode) {
            Spacer(Modifier.height(4.dp))
            SectionLabel("DAYS OFF")
            DaysOffField()
            // The days-off code is looked up in clashes under the fixed key days-off. Submitting
            // it clears focus, since it is the step's last field.
            RotaCodeField(
                code = wizard.daysOffCode,
                clash = clashes["days-off"]?.let { clashMessage(wizard.daysOffCode, it) },
                onCode = wizard::recodeDaysOff,
                onSubmit = { focus.clearFocus() },
                detail = "How the rota writes a day off",
            )
        }

        Spacer(Modifier.height(20.dp))
        // Continue is dimmed rather than hidden while there is a problem: the fill drops to 40%
        // alpha, and the disabled clickable ignores taps.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (problem == null) colors.accent else colors.accent.copy(alpha = 0.4f))
                .clickable(enabled = problem == null) { wizard.completeNameStep() },
            contentAlignment = Alignment.Center,
        ) {
            Text("Continue", color = colors.bg, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, fontFamily = bodyFont)
        }
        // The reason shows under the button for as long as Continue is blocked.
        if (problem != null) {
            Text(
                problem,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                color = colors.danger,
                fontSize = 12.sp,
                fontFamily = bodyFont,
                textAlign = TextAlign.Center,
            )
        }
    }
}
