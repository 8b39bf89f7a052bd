/*
 * Shows a bottom-sheet form for the choices that shape a guest list export and hands the final
 * choices to a callback. GuestListSheetHost only wraps GuestListSheet in an AppBottomSheet.
 * GuestListSheet keeps one GuestListChoices in remembered state, and every control replaces it
 * with an edited copy. Nothing leaves the sheet until Continue, which tidies the order first. A
 * date picker dialog is opened by a flag and writes the picked date back into the choices as ISO
 * text. Stepper and StepButton are the small controls behind the walk-in line count.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.localBodyFontFamily
import com.ralrazo.localCalendarColors
import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.GuestListFiles
import com.ralrazo.sharing.eventlink.GuestListOrder
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AccentSheetHeader
import com.ralrazo.ui.components.inputs.SegmentedPill
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.sheets.AppBottomSheet

import kotlinx.datetime.LocalDate

/**
 * Passes every argument straight through to GuestListSheet in the same order, inside a sheet
 * titled "Guest List" whose dismissal goes to onDismiss.
 */
@Composable
fun GuestListSheetHost(
    initial: GuestListChoices, detailNames: List<String>,
    onDismiss: () -> Unit, onContinue: (GuestListChoices) -> Unit,
    eventDates: List<LocalDate> = emptyList(), eventColour: Color = Color.Unspecified,
    today: LocalDate? = null,
) { AppBottomSheet(onDismiss = onDismiss, title = "Guest List") {
        GuestListSheet(initial, detailNames, onContinue, eventDates, eventColour, today) } }

/**
 * The guest list choices: which date, who is on it, what goes beside each name, the order
 * and which files to make.
 */
@Composable
fun GuestListSheet(
    initial: GuestListChoices, detailNames: List<String>,
    onContinue: (GuestListChoices) -> Unit,
    // The nights. One night and there is no question to ask.
    eventDates: List<LocalDate> = emptyList(),
    eventColour: Color = Color.Unspecified,
    today: LocalDate? = null,
) {
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    // An empty date list also counts as one night, so the For section and picker stay hidden and
    // forDate ends up null.
    val repeats = eventDates.size > 1
    // The first date from today on, or else the last one.
    val nextDate = eventDates.firstOrNull { today == null || it >= today } ?: eventDates.lastOrNull()
    // The remember block has no keys, so initial, eventDates and today are read only on first
    // composition. Later changes to them do not reset the choices. For nextDate with nights on the
    // 3rd, 10th and 17th: today the 12th gives the 17th, today the 20th falls back to the last
    // night (the 17th), and a null today gives the 3rd.
    var choices by remember {
        // A date from the initial choices is kept only while it is one of the event's dates
        // and not yet past.
        val kept = initial.forDate
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.takeIf { it in eventDates && (today == null || it >= today) }
        mutableStateOf(
            when {
                // A stored date that will not parse, is past, or is not one of the nights gives
                // null here, so the next night is used instead. toString writes the ISO form that
                // LocalDate.parse reads back elsewhere in this sheet.
                repeats -> initial.copy(forDate = (kept ?: nextDate)?.toString())
                else -> initial.copy(forDate = null)
            })
    }
    // A one-night event has no picker: the whole guest list, every time, and `forDate` is
    // simply null.
    var pickingDate by remember { mutableStateOf(false) }
    // A null details list means every detail is shown. The first toggle below turns it into an
    // explicit list.
    val details = choices.details ?: detailNames
    // The match is exact, so only a detail named precisely "Table" enables ordering by table.
    val hasTable = detailNames.any { it == "Table" }
    // listOfNotNull drops the missing TABLE, so this has two or three entries. Their positions are
    // the pill indices used under Order.
    val orders = listOfNotNull(
        GuestListOrder.NAME, GuestListOrder.CODE,
        if (hasTable) GuestListOrder.TABLE else null)
    // The order here must match the labels of the Make pill, since the selected index is looked up
    // in this list.
    val makes = listOf(GuestListFiles.PDF, GuestListFiles.SPREADSHEET, GuestListFiles.BOTH)

    // The order is corrected only on the way out. The state itself may still hold TABLE.
    fun cont() = onContinue(
        // Without a Table detail there is nothing to order by table, so fall back to name.
        if (choices.order == GuestListOrder.TABLE && !hasTable) choices.copy(order = GuestListOrder.NAME)
        else choices)

    // The sheet takes a fraction of the height, via sheetHeightFraction(0.90f). Inside a sub-panel
    // there is no top padding and no header.
    Column(
        Modifier.fillMaxWidth().fillMaxHeight(sheetHeightFraction(0.90f)).background(c.bg)
            .padding(horizontal = 20.dp).padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        if (!inSubPanel()) AccentSheetHeader("Guest ", "List",
            "A PDF for whoever is on the door. Print it or send it to them.")
        // weight(1f) gives the scrolling area whatever height is left, which keeps ContinueButton
        // fixed below it rather than scrolled away.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {

            // ── FOR ─────────────────────────────────────────────────────
            // A repeating event gets a list for one date at a time.
            if (repeats) {
                SectionLabel("For")
                // Null here, from no date or text that will not parse, shows the "Every Date" row.
                // The picker can also set null.
                val date = choices.forDate
                    ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                InviteCard {
                    ChevronRow(
                        date?.let { longDay(it) } ?: "Every Date",
                        if (date != null) "Who is coming that day. Tap to pick another date."
                        else "Each person by their main answer.",
                        { pickingDate = true })
                }
            }

            // ── WHO IS ON IT ────────────────────────────────────────────
            SectionLabel("Who Is On It")
            // Index 1 is "Going Only", so the flag is true exactly when the second segment is
            // picked.
            SegmentedPill(
                options = listOf("Everyone Invited", "Going Only"),
                selectedIndex = if (choices.goingOnly) 1 else 0,
                onSelectionChange = { choices = choices.copy(goingOnly = it == 1) })
            Spacer(Modifier.height(8.dp))
            val showUnnamed = choices.unnamedPlusOnes
            InviteCard {
                InviteToggleRow(
                    title = "Unnamed Plus Ones",
                    subtitle = "A line to write the name in, for a place nobody has taken yet",
                    checked = showUnnamed,
                    onChange = { on -> choices = choices.copy(unnamedPlusOnes = on) })
                CardDivider()
                val showCantMakeIt = choices.cantMakeIt
                InviteToggleRow(
                    title = "Can't Make It",
                    subtitle = "Listed and marked, so the door checks with you if they turn up after all",
                    checked = showCantMakeIt,
                    onChange = { on -> choices = choices.copy(cantMakeIt = on) })
                CardDivider()
                InviteToggleRow(
                    title = "People Without A Ticket",
                    subtitle = "Listed as \"No ticket\", for the door to check by name",
                    checked = choices.withoutTicket,
                    onChange = { on -> choices = choices.copy(withoutTicket = on) })
            }

            // ── ALONGSIDE EACH NAME ─────────────────────────────────────
            SectionLabel("Alongside Each Name")
            InviteCard {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Ticket Code has no toggle. It is always included, so the row only shows a
                    // fixed "Always" label.
                    RowTitle(title = "Ticket Code", subtitle = "It is what the door checks",
                        modifier = Modifier.weight(1f))
                    Text(
                        "Always",
                        color = c.muted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = body
                    )
                }
                CardDivider()
                InviteToggleRow(
                    title = "Reply",
                    subtitle = "Going, Can't Make It, or no reply yet",
                    checked = choices.reply,
                    onChange = { on -> choices = choices.copy(reply = on) })
                // One toggle row per detail name, each with a divider above it so the first one is
                // set apart from Reply.
                detailNames.forEach { n ->
                    CardDivider()
                    // With detailNames [Age, Table, Diet] and details [Diet], ticking Age gives
                    // [Age, Diet], not [Diet, Age]. Unticking uses list minus, which removes the
                    // first matching name.
                    InviteToggleRow(title = n, subtitle = "Individual Invite Detail",
                        checked = details.contains(n),
                        onChange = { on ->
                            // Ticking keeps the details in their original order.
                            val next =
                                if (on) detailNames.filter { details.contains(it) || it == n }
                                else details - n
                            choices = choices.copy(details = next)
                        })
                }
            }

            // ── FOR THE DOOR ────────────────────────────────────────────
            SectionLabel("For The Door")
            InviteCard {
                InviteToggleRow(title = "Notes Column", subtitle = "Room to write beside each name",
                    checked = choices.notesColumn,
                    onChange = { on -> choices = choices.copy(notesColumn = on) })
                CardDivider()
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RowTitle(title = "Lines For Walk-Ins", subtitle = "Blank lines at the end",
                        modifier = Modifier.weight(1f))
                    // Walk-in lines are held between 0 and 40 by the stepper's enabled buttons.
                    Stepper(choices.walkInLines, 0, 40,
                        onChange = { choices = choices.copy(walkInLines = it) })
                }
            }

            // ── ORDER ───────────────────────────────────────────────────
            SectionLabel("Order")
            // If the stored order is TABLE but no Table detail exists, indexOf gives -1.
            // coerceAtLeast(0) then shows "By Name", which matches what cont sends.
            SegmentedPill(
                options = orders.map { when (it) {
                    GuestListOrder.NAME  -> "By Name"
                    GuestListOrder.CODE  -> "By Code"
                    GuestListOrder.TABLE -> "By Table"
                } },
                selectedIndex = orders.indexOf(choices.order).coerceAtLeast(0),
                onSelectionChange = { choices = choices.copy(order = orders[it]) })

            // ── MAKE ────────────────────────────────────────────────────
            SectionLabel("Make")
            // The picked index i maps to makes[i]. For example, Both at index 2 sets
            // GuestListFiles.BOTH.
            SegmentedPill(
                options = listOf("PDF", "Spreadsheet", "Both"),
                selectedIndex = makes.indexOf(choices.make),
                onSelectionChange = { choices = choices.copy(make = makes[it]) })
            Text("The spreadsheet is for a venue's own check-in app. The PDF is for a clipboard.",
                color = c.muted, fontSize = 12.sp, fontFamily = body,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp))
            Spacer(Modifier.height(8.dp))
        }
        // The bound reference to the local cont means the button reads the current choices when it
        // is tapped.
        ContinueButton(onClick = ::cont)
    }

    // The dialog sits outside the Column and appears only while pickingDate is set. An unspecified
    // event colour falls back to the calendar accent. A pick stores the date and then closes the
    // picker.
    DatePickerFor(
        show = pickingDate, dates = eventDates, selected = choices.forDate,
        colour = eventColour.takeIf { it != Color.Unspecified } ?: c.accent,
        onPick = { choices = choices.copy(forDate = it); pickingDate = false },
        onDismiss = { pickingDate = false }
    )
}

/**
 * Picks one of the event's dates. [onPick] gets the picked date as text, or null; cancelling
 * goes to [onDismiss].
 */
@Composable
private fun DatePickerFor(
    show: Boolean, dates: List<LocalDate>, selected: String?, colour: Color,
    onPick: (String?) -> Unit, onDismiss: () -> Unit,
) {
    // Returning early means nothing of the dialog is composed while it is hidden.
    if (!show) return
    // The stored ISO text is turned back into a LocalDate. Text that will not parse shows no
    // selection instead of throwing.
    val current = selected?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // The dialog works in LocalDate, and the sheet keeps text, so the picked date is converted
    // with toString (null stays null).
    EventDatePickerDialog(
        dates = dates, selected = current, eventColour = colour,
        onPick = { onPick(it?.toString()) }, onDismiss = onDismiss)
}

// ── Small parts ─────────────────────────────────────────────────────────────

@Composable
private fun Stepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    // Each button is disabled at its bound, so a value that starts within min..max stays there.
    // With min 0 and max 40, the minus button is off at 0 and the plus button is off at 40.
    val c = localCalendarColors.current
    val body = localBodyFontFamily.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StepButton("−", enabled = value > min) { onChange(value - 1) }
        Text(value.toString(), color = c.text, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = body)
        StepButton("+", enabled = value < max) { onChange(value + 1) }
    }
}

/**
 * A disabled button gets no click handler at all and shows its label in the faint colour. The 9dp
 * shape is used both to clip and to draw the border, so the two line up.
 */
@Composable
private fun StepButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    val c = localCalendarColors.current
    Box(
        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
            .border(1.dp, c.border, RoundedCornerShape(9.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) c.accent else c.faint,
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
