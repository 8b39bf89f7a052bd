package com.ralrazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralrazo.LocalCalendarColors
import com.ralrazo.data.EventRepository
import com.ralrazo.data.TagEventChoice
import com.ralrazo.data.TagEventCounts
import com.ralrazo.help.helpTopic
import com.ralrazo.models.CalendarItemKind
import com.ralrazo.models.EventTag
import com.ralrazo.models.SharingMember
import com.ralrazo.models.applicableTo
import com.ralrazo.ui.LocalAppEventDefaults
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.DeleteTagChoiceDialog
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.OptionTileGrid
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

@Composable
fun NewEditTagScreen(
    existingTag: EventTag? = null,
    existingTags: List<EventTag>? = emptyList(),
    onSave: (EventTag) -> Unit,
    onDelete: ((TagEventChoice?) -> Unit)? = null,
    onCancel: () -> Unit,
    onRuleToNL: ((String, LocalDate) -> String)? = { _, _ -> "Every Month on the 1st" },
    repository: EventRepository? = null,
    countTagEvents: (() -> TagEventCounts)? = null
) {
    val colors = LocalCalendarColors.current
    val isEdit = existingTag != null
    // Keyed on the tag id, so edits survive recomposition but the form resets when a different tag
    // is passed in.
    var tag by remember(existingTag?.id) { mutableStateOf(initialFormState(existingTag, existingTags, colors.bg.toColour())) }
    var openCard by remember { mutableStateOf<Set<TagCard>>(emptySet()) }
    var openOverlay by remember { mutableStateOf<TagOverlay?>(null) }
    // Delete confirmation state and the event counts shown in it.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deleteCounts by remember { mutableStateOf(TagEventCounts.NONE) }
    // Members and external calendars for the overlays come from the repository; without one
    // they stay empty.
    val memberList by produceState(initialValue = emptyList<SharingMember>(), repository) {
        // A failed member load yields an empty list instead of an exception, and the current user
        // is never offered as a member.
        val loaded = repository?.let { repo -> runCatching { repo.getSharingMembers() }.getOrNull() }
        value = (loaded ?: emptyList()).filterNot { it.isSelf }
    }
    // Loads off the main thread; stays null without a repository or when there are no external
    // calendar choices.
    val externalCal by produceState<ExternalCalendarsOptions?>(initialValue = null, repository) {
        value = repository?.let { repo ->
            withContext(Dispatchers.Default) { repo.loadExternalCalendarOptions() }
        }?.takeIf { it.choices.isNotEmpty() }
    }
    // Org-wide default alerts that apply to this tag's events; only enabled ones are kept.
    val overallDefaults = LocalAppEventDefaults.current
        .applicableTo(CalendarItemKind.Event, tag.isAllDay == true)
        .map { it.alert }.filter { it.enabled }
    val nameTaken = isNameTaken(tag.name, existingTags, existingTag?.id)
    // Cards are a set, so several can be open at once and each toggles on its own.
    fun toggle(card: TagCard) { openCard = if (card in openCard) openCard - card else openCard + card }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HelpScreenTopic("screen.tag")
        TagPageHeader(isNew = !isEdit, onCancel = onCancel)
        Box(modifier = Modifier.helpTopic("tag.name"), contentAlignment = Alignment.TopStart) {
            NameField(name = tag.name, nameTaken = nameTaken, onNameChange = { tag = tag.copy(name = it) })
        }
        Box(modifier = Modifier.helpTopic("tag.colour"), contentAlignment = Alignment.TopStart) {
            TagColourCard(state = tag, onChange = { tag = it }, isOpen = openCard.contains(TagCard.Colour), onToggle = { toggle(TagCard.Colour) })
        }
        Box(modifier = Modifier.helpTopic("tag.defaults"), contentAlignment = Alignment.TopStart) {
            TagDefaultsHeading(name = tag.name)
        }

        TagDefaultCards(
            state = tag, onChange = { tag = it },
            openCards = openCard, onToggle = { toggle(it) },
            onOverlay = { openOverlay = it },
            onRuleToNL = { onRuleToNL?.invoke(it, Clock.System.todayIn(TimeZone.currentSystemDefault())) }
        )

        SectionDivider("OPTIONS")
        // The tiles show only the alerts this tag has not disabled, preferring each alert's phone
        // variant when it has one; the overlay below gets the unfiltered list.
        val effectiveOverall = overallDefaults.filterNot { it.id in tag.disabledOverallAlerts }
            .map { it.forDevice("phone") ?: it }
        OptionTileGrid(tileGrid = tagOptionTiles(
            state = tag, overall = effectiveOverall, members = memberList, externalCal = externalCal,
            onOverlay = { kind -> openOverlay = kind }
        ))

        val isNew = !isEdit
        // Saving needs a non-blank name that no other tag already uses.
        val canSave = tag.name.isNotBlank() && !nameTaken
        TagPageButtons(
            isNew = isNew, canSave = canSave,
            onSave = { onSave(tag.toEventTag(existingTag)) },
            onDeleteClick = if (isEdit && onDelete != null) {
                {
                    // Counts are taken at click time; without a counter they are NONE, so the
                    // plain confirm dialog shows.
                    deleteCounts = countTagEvents?.invoke() ?: TagEventCounts.NONE
                    showDeleteDialog = true
                }
            } else null
        )
    }

    TagPageOverlays(
        overlay = openOverlay,
        state = tag, onChange = { tag = it }, onOverlayDismiss = { openOverlay = null },
        overall = overallDefaults, members = memberList, externalCal = externalCal,
        onRuleToNL = { onRuleToNL?.invoke(it, Clock.System.todayIn(TimeZone.currentSystemDefault())) },
        repository = repository
    )

    if (showDeleteDialog) {
        // Falls back to a generic label when the saved name is missing or blank.
        val name = existingTag?.name?.takeIf { it.isNotBlank() } ?: "this tag"
        // Offer a choice about the tag's events only when some events use it.
        if (deleteCounts.hasEvents) {
            DeleteTagChoiceDialog(
                tagName = name,
                counts = deleteCounts,
                onConfirm = { choice ->
                    showDeleteDialog = false
                    onDelete?.invoke(choice)
                },
                onDismiss = { showDeleteDialog = false }
            )
        } else {
            ConfirmDeleteDialog(
                name = name,
                onConfirm = {
                    showDeleteDialog = false
                    onDelete?.invoke(TagEventChoice.ALL)
                },
                onDismiss = { showDeleteDialog = false },
                message = "This removes the tag from all events that use it."
            )
        }
    }
}
