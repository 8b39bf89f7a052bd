/*
 * Builds the Compose screen where the user assembles invites for one event: named people, optional
 * shared options and an optional open link for anyone. The result is handed to onContinue as an
 * InviteChoices. InvitePeopleSheetHost only wraps InvitePeopleSheet in an AppBottomSheet.
 * InvitePeopleSheet keeps the working choices in remembered state, and every sub sheet (person,
 * details, notes, anyone link) writes back into that state and clears openSheet. Each
 * recomposition prices the choices with InviteCost.of against held, and, when an allowance is
 * given, an over reading disables Continue.
 */
package com.ralrazo.ui.screens.base_event.share

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LightSandColors
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.sharing.eventlink.InviteAllowance
import com.ralrazo.sharing.eventlink.InviteChoices
import com.ralrazo.sharing.eventlink.InviteCost
import com.ralrazo.sharing.eventlink.InviteDraft
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.components.AccentSheetHeader
import com.ralrazo.ui.inSubPanel
import com.ralrazo.ui.sheetHeightFraction
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlin.random.Random
import org.jetbrains.compose.ui.tooling.preview.Preview

/**
 * Hosts the "Invite People" sheet in a bottom sheet.
 */
@Composable
fun InvitePeopleSheetHost(
    initial: InviteChoices,
    notes: List<NoteChoice>,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onContinue: (InviteChoices) -> Unit,
    onOpenNote: ((NoteChoice) -> Unit)? = null,
    initialTarget: InviteSheetTarget? = null,
    allowance: InviteAllowance? = null,
    held: InviteChoices? = null,
) {
    // Every argument is passed straight through except onDismiss, which only the outer sheet uses;
    // the inner sheet has no dismiss callback of its own.
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "Invite People",
    ) {
        InvitePeopleSheet(
            initial = initial,
            notes = notes,
            eventTitle = eventTitle,
            eventWhen = eventWhen,
            eventColour = eventColour,
            busy = busy,
            error = error,
            onContinue = onContinue,
            onOpenNote = onOpenNote,
            initialTarget = initialTarget,
            allowance = allowance,
            held = held,
        )
    }
}

/** The sub sheet a shortcut opens. */
private fun InviteSheetTarget.toSubSheet(): SubSheet = when (this) {
    // Each shortcut target maps one to one onto a sub sheet, so the sheet can open with that sub
    // sheet already showing.
    InviteSheetTarget.Notes -> SubSheet.Notes
    InviteSheetTarget.Details -> SubSheet.Details
}

/**
 * Holds the editable InviteChoices locally and reports them only through onContinue; the caller
 * sees no changes before Continue is pressed.
 */
@Composable
fun InvitePeopleSheet(
    initial: InviteChoices,
    notes: List<NoteChoice>,
    eventTitle: String,
    eventWhen: String,
    eventColour: Color,
    busy: Boolean,
    error: String?,
    onContinue: (InviteChoices) -> Unit,
    onOpenNote: ((NoteChoice) -> Unit)? = null,
    initialTarget: InviteSheetTarget? = null,
    allowance: InviteAllowance? = null,
    held: InviteChoices? = null,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // remember has no keys, so initial is read only on first composition; later values passed for
    // initial do not reset the working choices.
    var choices by remember { mutableStateOf(initial) }
    // Text of the add row, cut to 60 characters and cleared as soon as Add opens the person sheet.
    var draftName by remember { mutableStateOf("") }
    // Null means no sub sheet is showing; initialTarget likewise only counts on first composition.
    var openSheet by remember { mutableStateOf(initialTarget?.toSubSheet()) }
    // While non-null, the confirmation dialog is shown for this draft.
    var pendingRemoval by remember { mutableStateOf<InviteDraft?>(null) }

    // Adds the draft, or replaces the invite with the same id.
    fun put(draft: InviteDraft) {
        // With invites [a, b], putting a draft with id b replaces it in place and keeps its
        // position, while a draft with id c is appended, giving [a, b, c].
        val exists = choices.invites.any { it.id == draft.id }
        val invites = if (exists) {
            choices.invites.map { if (it.id == draft.id) draft else it }
        } else {
            choices.invites + draft
        }
        choices = choices.copy(invites = invites)
    }

    // Detail names in their configured order; they drive the row summaries and are passed to the
    // notes sheet.
    val detailNames = choices.options.details.map { it.name }
    // Recomputed on every recomposition from held and the current choices, so the allowance line
    // follows each edit immediately.
    val cost = InviteCost.of(held, choices)
    // With no allowance there is no line and nothing about the allowance can disable Continue.
    val allowanceLine = allowance?.let {
        InviteAllowanceWords.sheet(cost, it)
    }

    // The outer column takes up to the height fraction given by sheetHeightFraction; the inner
    // scrolling column gets the leftover height through weight(1f), so Continue stays pinned at
    // the bottom.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(sheetHeightFraction(0.9f))
            .background(c.bg)
            .padding(horizontal = 20.dp)
            .padding(top = if (inSubPanel()) 0.dp else 12.dp),
    ) {
        // Inside a sub panel the header is left out.
        if (!inSubPanel()) {
            AccentSheetHeader(
                lead = "Invite ",
                accent = "People",
                subtitle = "Each person gets their own link with their name on it. Only they can open it.",
            )
        }

        // Everything above the allowance line and Continue scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            EventStrip(title = eventTitle, whenText = eventWhen, eventColour = eventColour)

            SectionLabel("Invites")
            InviteCard {
                // Colours come from list position, so removing an earlier invite shifts the
                // colours of everyone after it.
                choices.invites.forEachIndexed { index, draft ->
                    if (index > 0) CardDivider()
                    ChevronRow(
                        title = draft.name,
                        subtitle = draftSummary(draft = draft, details = detailNames),
                        onClick = { openSheet = SubSheet.Person(draft = draft, isNew = false) },
                        avatar = {
                            PersonInitial(
                                name = draft.name,
                                colour = personColour(index),
                            )
                        },
                    )
                }
                // The divider is drawn only when there are rows above, so an empty list shows the
                // add row alone.
                if (choices.invites.isNotEmpty()) CardDivider()
                AddRow(
                    placeholder = "Add someone by name",
                    value = draftName,
                    onValueChange = { draftName = it.take(60) },
                    onAdd = {
                        val draft = InviteDraft(id = newInviteId(), name = draftName.trim())
                        draftName = ""
                        openSheet = SubSheet.Person(draft = draft, isNew = true)
                    },
                )
            }

            SectionLabel("With The Invites")
            InviteCard {
                FromRow(
                    from = choices.options.from.orEmpty(),
                    onChange = { fromValue ->
                        choices = choices.copy(
                            options = choices.options.copy(
                                from = fromValue.takeIf { it.isNotBlank() },
                            ),
                        )
                    },
                )
                CardDivider()
                ChevronRow(
                    title = "Notes To Send",
                    subtitle = choices.options.notesToSend.asSummary(empty = "None yet. Tap to choose."),
                    onClick = { openSheet = SubSheet.Notes },
                )
                CardDivider()
                ChevronRow(
                    title = "Individual Invite Details",
                    subtitle = detailNames.asSummary(empty = "None yet. Tap to add some."),
                    onClick = { openSheet = SubSheet.Details },
                )
            }

            Spacer(Modifier.height(8.dp))
            // Removing the link clears anyoneCapacity at once without a confirmation, unlike
            // removing a person.
            AnyoneRow(
                capacity = choices.anyoneCapacity,
                onMake = { openSheet = SubSheet.Anyone },
                onRemove = { choices = choices.copy(anyoneCapacity = null) },
            )

            if (error != null) {
                Text(
                    error,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                    color = c.danger,
                    fontSize = 13.sp,
                    fontFamily = bodyFont,
                )
            }
            Spacer(Modifier.height(8.dp))
        }

        // The allowance line sits right above the button.
        allowanceLine?.let { AllowanceLine(line = it) }

        // Continue needs all three: not busy, an allowance line that is not over (or no line), and
        // at least one invite or an anyone link. For example, zero invites with anyoneCapacity 10
        // is enough, while zero invites and no link is not.
        ContinueButton(
            label = if (busy) "Publishing" else "Continue",
            enabled = !busy &&
                allowanceLine?.over != true &&
                (choices.invites.isNotEmpty() || choices.anyoneCapacity != null),
            onClick = { onContinue(choices) },
        )
    }

    // Removing someone asks first, naming them.
    pendingRemoval?.let { gone ->
        RemoveInviteDialog(
            name = gone.name,
            onRemove = {
                choices = choices.copy(invites = choices.invites.filterNot { it.id == gone.id })
                pendingRemoval = null
                openSheet = null
            },
            onKeep = { pendingRemoval = null },
        )
    }

    // Sub sheets open over this one; dismissing one returns here.
    when (val target = openSheet) {
        is SubSheet.Person -> AppBottomSheet(
            onDismiss = { openSheet = null },
            title = target.draft.name.ifBlank { "New Invite" },
        ) {
            // A person not in the list yet takes the next colour.
            val index = choices.invites.indexOfFirst { it.id == target.draft.id }
                .let { if (it < 0) choices.invites.size else it }
            // The sheet gets the full detail definitions, not just their names, so it can edit
            // per-person values for each one.
            InvitePersonSheet(
                draft = target.draft,
                details = choices.options.details,
                colour = personColour(index),
                // A new person has nothing to remove.
                onRemove = if (target.isNew) null else {
                    { pendingRemoval = target.draft }
                },
                onContinue = {
                    put(it)
                    openSheet = null
                },
            )
        }

        SubSheet.Details -> AppBottomSheet(
            onDismiss = { openSheet = null },
            title = "Individual Invite Details",
        ) {
            // Only the first invite's values are offered as samples; with no invites the samples
            // are empty.
            InviteDetailsSheet(
                initial = choices.options.details,
                sampleValues = choices.invites.firstOrNull()?.values.orEmpty(),
                onContinue = { details ->
                    choices = choices.copy(options = choices.options.copy(details = details))
                    openSheet = null
                },
            )
        }

        SubSheet.Notes -> AppBottomSheet(
            onDismiss = { openSheet = null },
            title = "Notes To Send",
        ) {
            NotesToSendSheet(
                notes = notes,
                selected = choices.options.notesToSend.toSet(),
                details = detailNames,
                onOpenNote = onOpenNote,
                onContinue = { names ->
                    // Order follows the notes list, not the order they were ticked.
                    val chosen = notes.map { it.name }.filter { it in names }
                    choices = choices.copy(options = choices.options.copy(notesToSend = chosen))
                    openSheet = null
                },
            )
        }

        SubSheet.Anyone -> AppBottomSheet(
            onDismiss = { openSheet = null },
            title = "A Link For Anyone",
        ) {
            // What everything but the link costs, with the link left as it was held.
            val others = InviteCost.of(held, choices.copy(anyoneCapacity = held?.anyoneCapacity)).total
            AnyoneLinkSheet(
                current = choices.anyoneCapacity,
                allowance = allowance?.copy(sent = allowance.sent + others),
                onContinue = { capacity ->
                    choices = choices.copy(anyoneCapacity = capacity)
                    openSheet = null
                },
            )
        }

        // No sub sheet is open, so nothing is drawn over the main sheet.
        null -> Unit
    }
}

/**
 * Sender field beside its label; input is cut to 40 characters before it reaches onChange.
 */
@Composable
private fun FromRow(from: String, onChange: (String) -> Unit) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowTitle(
            title = "From",
            subtitle = "Your name, or a group's.",
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(10.dp))
        OutlinedTextField(
            value = from,
            onValueChange = { onChange(it.take(40)) },
            placeholder = {
                Text(
                    "Your name",
                    color = c.faint,
                    fontSize = 14.sp,
                    fontFamily = bodyFont,
                )
            },
            singleLine = true,
            colors = inviteFieldColours(),
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.width(150.dp).height(52.dp),
        )
    }
}

/**
 * A card that shows whether an anyone link exists and offers the single matching action.
 */
@Composable
private fun AnyoneRow(
    capacity: Int?,
    onMake: () -> Unit,
    onRemove: () -> Unit,
) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    InviteCard {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RowTitle(
                title = "A Link For Anyone",
                subtitle = if (capacity == null) {
                    "One link for a group chat. Replies come back unnamed."
                } else {
                    "Made, for up to $capacity people. Replies come back unnamed."
                },
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // Offers to make a link when there is none, otherwise to remove it.
            val acts = capacity != null
            // One text serves as both buttons: its label, colour and callback all switch on
            // whether a capacity is set.
            Text(
                if (acts) "Remove" else "Make One",
                modifier = Modifier
                    .clickable(role = Role.Button) { if (acts) onRemove() else onMake() }
                    .padding(4.dp),
                color = if (acts) c.danger else c.accent,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = bodyFont,
            )
        }
    }
}

/**
 * The allowance reading above Continue, in the danger colour once it is over.
 */
@Composable
private fun AllowanceLine(line: InviteAllowanceWords.Line) {
    val c = LocalCalendarColors.current
    val bodyFont = LocalBodyFontFamily.current
    // line.over alone picks the colour; the same flag disables Continue in the main sheet.
    Text(
        line.text,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = if (line.over) c.danger else c.muted,
        fontSize = 12.sp,
        fontFamily = bodyFont,
        textAlign = TextAlign.Center,
        lineHeight = 17.5.sp,
    )
}

/**
 * Builds a one-line summary of a draft. With details [Table, Meal], values {Table: "4", Meal: " "}
 * and plusOnes 2, this gives "Table 4 · may bring 2". Blank values and value keys that are not in
 * details are skipped, and order follows details.
 */
private fun draftSummary(draft: InviteDraft, details: List<String>): String {
    val words = details.mapNotNull { name ->
        draft.values[name]?.takeIf { it.isNotBlank() }?.let { "$name $it" }
    }.toMutableList()
    if (draft.plusOnes > 0) words += "may bring ${draft.plusOnes}"
    // With no detail values and no plus ones, the summary falls back to a fixed placeholder
    // instead of an empty string.
    return words.joinToString(" \u00b7 ").ifEmpty { "Nothing set yet" }
}

/** A random id for a new invite. */
fun newInviteId(): String = Random.nextLong().toULong().toString(36)

/**
 * Preview with light sand colours, one invite and no notes, so no sub sheet, allowance line or
 * error shows.
 */
@Preview
@Composable
private fun InvitePeopleSheet_Preview() {
    CompositionLocalProvider(LocalCalendarColors provides LightSandColors) {
        InvitePeopleSheet(
            initial = InviteChoices(
                options = ShareOptions(),
                invites = listOf(InviteDraft(id = "preview", name = "Alex")),
                anyoneCapacity = null,
            ),
            notes = emptyList(),
            eventTitle = "Picnic",
            eventWhen = "Saturday, 1 pm",
            eventColour = Color(0xFF4F7A5A),
            busy = false,
            error = null,
            onContinue = {},
        )
    }
}
