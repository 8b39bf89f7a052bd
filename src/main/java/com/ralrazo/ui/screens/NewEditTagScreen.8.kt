package com.ralrazo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralrazo.CalendarColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import kotlinx.datetime.LocalDate
import org.jetbrains.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun NewEditTagScreen_NewTag_Preview() {
    // The !! throws while the preview renders if fromHex returns null for any of these literals.
    val existing = listOf(
        EventTag.fixed("1", "Personal",  Colour.fromHex("#9C6B2E")!!),
        EventTag.fixed("2", "Work",      Colour.fromHex("#4A6B9C")!!),
    )
    // Previews provide the sand colours here, because the screen takes its colours from
    // localCalendarColors.
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        NewEditTagScreen(
            existingTag  = null,
            existingTags = existing,
            onSave       = {},
            onDelete     = {},
            onCancel     = {},
            onRuleToNL   = { rule, _ -> "Events matching: $rule" },
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun NewEditTagScreen_EditTag_Preview() {
    val tag = EventTag.fixed("1", "Swimming", Colour.fromHex("#0F766E")!!)
    CompositionLocalProvider(localCalendarColors provides lightSandColors) {
        NewEditTagScreen(
            existingTag  = tag,
            existingTags = listOf(tag),
            onSave       = {},
            onCancel     = {},
            onRuleToNL   = { rule, _ -> "Events containing \"swim\" in the title" },
        )
    }
}

private fun emptyTextFor(s: String, date: LocalDate): String = ""

// Closes the card if it is open, opens it otherwise.
private fun toggleOpenCard(openCards: MutableState<Set<TagCard>>, card: TagCard) {
    // A new set is written instead of changing the old one, so the state always receives a
    // different value and the screen recomposes.
    writeOpenCards(openCards, if (readOpenCards(openCards).contains(card)) readOpenCards(openCards) - card else readOpenCards(openCards) + card)
}

private fun setFormName(form: MutableState<TagFormState>, it: String) {
    writeForm(form, readForm(form).copy(name = it))
}

private fun replaceForm(form: MutableState<TagFormState>, it: TagFormState) {
    writeForm(form, it)
}

/**
 * The rule is described against today's date, so the same rule can read differently on another
 * day.
 */
private fun describeRule(onRuleToNL: (String, LocalDate) -> String, rule: String): String = onRuleToNL(rule, today())

private fun showOverlay(overlay: MutableState<TagOverlay>, it: TagOverlay) {
    writeOverlay(overlay, it)
}

private fun showOptionSheet(overlay: MutableState<TagOverlay>, it: TagOptionSheet) {
    // The sheet is wrapped in TagOverlay.Option and replaces whatever overlay was showing.
    writeOverlay(overlay, TagOverlay.Option(it))
}

private fun saveCurrentTag(existingTag: EventTag?, onSave: (EventTag) -> Unit, form: MutableState<TagFormState>) {
    // The form is read at save time, so the latest edits are saved. existingTag is passed through
    // unchanged and may be null for a new tag.
    saveTag(readForm(form), existingTag, onSave)
}

private fun showDeleteCounts(countTagEvents: (() -> TagEventCounts)?, deleteCounts: MutableState<TagEventCounts>, showDeleteDialog: MutableState<Boolean>) {
    // Counts are taken before the dialog opens, so it shows them as they are at that moment. With
    // no counter, the dialog gets TagEventCounts.NONE.
    writeDeleteCounts(deleteCounts, countTagEvents?.invoke() ?: TagEventCounts.NONE)
    writeShowDeleteDialog(showDeleteDialog, true)
}

private fun confirmDelete(onDelete: ((TagEventChoice) -> Unit)?, showDeleteDialog: MutableState<Boolean>, choice: TagEventChoice) {
    // The dialog closes before onDelete runs. With no onDelete, the choice only closes the dialog.
    writeShowDeleteDialog(showDeleteDialog, false)
    onDelete?.invoke(choice)
}

private fun keepEvents(onDelete: ((TagEventChoice) -> Unit)?, showDeleteDialog: MutableState<Boolean>) {
    writeShowDeleteDialog(showDeleteDialog, false)
    // Same as confirmDelete with the choice fixed to KeepEvents.
    onDelete?.invoke(TagEventChoice.KeepEvents)
}

private fun readForm(form: MutableState<TagFormState>) = form.value

private fun writeForm(form: MutableState<TagFormState>, state: TagFormState) {
    form.value = state
}

private fun readOpenCards(openCards: MutableState<Set<TagCard>>) = openCards.value

private fun writeOpenCards(openCards: MutableState<Set<TagCard>>, set: Set<TagCard>) {
    openCards.value = set
}

private fun readOverlay(overlay: MutableState<TagOverlay>) = overlay.value

private fun writeOverlay(overlay: MutableState<TagOverlay>, overlay2: TagOverlay) {
    overlay.value = overlay2
}

private fun readShowDeleteDialog(showDeleteDialog: MutableState<Boolean>) = showDeleteDialog.value

private fun writeShowDeleteDialog(showDeleteDialog: MutableState<Boolean>, b: Boolean) {
    showDeleteDialog.value = b
}

private fun readDeleteCounts(deleteCounts: MutableState<TagEventCounts>) = deleteCounts.value

private fun writeDeleteCounts(deleteCounts: MutableState<TagEventCounts>, counts: TagEventCounts) {
    deleteCounts.value = counts
}

private fun readMembers(members: State<List<SharingMember>>) = members.value

private fun readExternalCalendars(externalCalendars: State<ExternalCalendarsOptions>) = externalCalendars.value

// Runs NewEditTagScreen again with the same arguments when its scope recomposes.
@Composable
private fun reopenNewEditTagScreen(
    existingTag: EventTag?,
    existingTags: List<EventTag>,
    onSave: (EventTag) -> Unit,
    onDelete: ((TagEventChoice) -> Unit)?,
    onCancel: () -> Unit,
    onRuleToNL: (String, LocalDate) -> String,
    repository: EventRepository?,

    countTagEvents: (() -> TagEventCounts)?,

) {
    NewEditTagScreen(existingTag, existingTags, onSave, onDelete, onCancel, onRuleToNL, repository, countTagEvents)
}

@Composable
private fun TagPageHeaderIconBack(colors: CalendarColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.accent)
}
