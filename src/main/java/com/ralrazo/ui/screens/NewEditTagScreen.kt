/*
 * Builds the create/edit screen for an event tag in Compose and the helpers that turn its form
 * into a saved tag. NewEditTagScreen keeps the whole form as one TagFormState in remembered state,
 * seeded once by initialFormState. Most child cards and overlays receive the current form and a
 * callback that replaces it with a changed copy. Sharing members and external calendars load
 * asynchronously from an optional repository. Saving runs through saveTag and toEventTag, which
 * keep the existing id when editing, while deleting first reads event counts and then picks one of
 * two dialogs.
 */
package com.ralrazo.ui.screens

import com.ralrazo.models.EventTag
import com.ralrazo.models.TagDefaults
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.VoronoiColourFinder
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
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
import com.ralrazo.models.SharingMember
import com.ralrazo.ui.LocalAppEventDefaults
import com.ralrazo.ui.colours.toColour
import com.ralrazo.ui.components.ConfirmDeleteDialog
import com.ralrazo.ui.components.DeleteTagChoiceDialog
import com.ralrazo.ui.components.HelpScreenTopic
import com.ralrazo.ui.components.OptionTileGrid
import com.ralrazo.ui.new_event.ExternalCalendarsOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import androidx.compose.material3.Text
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.components.FormField
import com.ralrazo.ui.components.ScreenHeadingWithHelp
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import com.ralrazo.ui.new_event.AllDayRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.ui.draw.clip
import com.ralrazo.CalendarColors
import com.ralrazo.ui.adaptive.clickable
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralrazo.localCalendarColors
import com.ralrazo.lightSandColors
import org.jetbrains.compose.ui.tooling.preview.Preview
import androidx.compose.material3.IconButton
import com.ralrazo.models.ViewVisibility
import com.ralrazo.ui.new_event.EventFormHeader

// Helpers for the tag form: turn the form state into an event tag, check whether a tag
// name is already used, and build the starting form state for a new or existing tag.

@OptIn(ExperimentalUuidApi::class)
fun TagFormState.toEventTag(existingId: String? = null): EventTag {
    // When editing, the existing id is passed in, so the saved tag keeps its identity. A new tag
    // gets a fresh random UUID string.
    val id = existingId ?: Uuid.random().toString()
    // The form's single colour is treated as a light-theme colour, and both the light and dark
    // variants are derived from it. Only lightModeColour is read back into the form in
    // initialFormState, so the dark colour is always recomputed on save.
    val themeColour = ThemeColourTransformer.createThemeColour(colour, ThemeColourTransformer.Theme.LIGHT)
    // The name is trimmed before saving, so " Work " is stored as "Work". isNameTaken compares
    // names with the same trimming.
    return EventTag(
        id = id,
        name = name.trim(),
        lightModeColour = themeColour.lightModeColour,
        darkModeColour = themeColour.darkModeColour,
        defaults = TagDefaults(
            isAllDay = isAllDay,
            defaultStartTime = defaultStartTime,
            defaultDuration = defaultDuration,
            defaultDslRule = defaultDslRule,
            alarmNotifications = alarmNotifications,
            disabledOverallAlerts = disabledOverallAlerts,
            visibility = visibility,
            defaultLocation = defaultLocation,
            excludedMembers = excludedMembers,
            defaultNotePaths = defaultNotePaths,
            defaultLinks = defaultLinks,
            defaultExternalCalendars = defaultExternalCalendars
        )
    )
}

/**
 * Compares trimmed names, ignoring case, and skips the tag whose id equals editingId so a tag
 * being edited does not clash with itself. Example: tags {id "1" "Work", id "2" "Home"}, editing
 * id "2", typed "work " → matches tag "1" → true. Typed "home" → only tag "2" matches, and it is
 * skipped → false.
 */
fun isNameTaken(name: String, existingTags: List<EventTag>, editingId: String?): Boolean {
    val trimmedName = name.trim()
    // A blank name is never reported as taken. Blank names are stopped separately by canSave in
    // NewEditTagScreen.
    if (trimmedName.isEmpty()) return false
    // When editingId is null (a new tag), the id test excludes no tag with a non-null id, so every
    // existing tag's name is checked.
    return existingTags.any { it.id != editingId && it.name.trim().equals(trimmedName, ignoreCase = true) }
}

/**
 * Seeds the form once per tag: either a copy of an existing tag's values or a blank form with a
 * chosen starting colour.
 */
private fun initialFormState(
    existingTag: EventTag?,
    existingTags: List<EventTag>,
    backgroundColour: Colour
): TagFormState {
    // Editing case: name, light colour and each stored default are copied across. Any other
    // TagFormState fields, such as colourPickedByUser, keep their declared defaults.
    if (existingTag != null) {
        val defaults = existingTag.defaults
        return TagFormState(
            name = existingTag.name,
            colour = existingTag.lightModeColour,
            isAllDay = defaults.isAllDay,
            defaultDslRule = defaults.defaultDslRule,
            alarmNotifications = defaults.alarmNotifications,
            disabledOverallAlerts = defaults.disabledOverallAlerts,
            visibility = defaults.visibility,
            defaultStartTime = defaults.defaultStartTime,
            defaultDuration = defaults.defaultDuration,
            defaultLocation = defaults.defaultLocation,
            excludedMembers = defaults.excludedMembers,
            defaultNotePaths = defaults.defaultNotePaths,
            defaultLinks = defaults.defaultLinks,
            defaultExternalCalendars = defaults.defaultExternalCalendars
        )
    }
    // New-tag case: VoronoiColourFinder is built from the screen background and given the light
    // colours of all existing tags plus a fallback. If fromHex returns null, the fallback comes
    // from the component constructor instead.
    val defaultColour = VoronoiColourFinder(backgroundColour).defaultColour(
        existingColours = existingTags.map { it.lightModeColour },
        fallback = Colour.fromHex("#9C6B2E") ?: Colour(156, 107, 46)
    )
    // Every field except the colour keeps its TagFormState default, including the name.
    return TagFormState(
        colour = defaultColour
    )
}

/**
 * onDelete null hides the delete button. repository null leaves the member list empty and the
 * external calendars null. countTagEvents null makes the delete flow always use the plain
 * confirmation dialog. onRuleToNL null makes rule descriptions empty text.
 */
@Composable
fun NewEditTagScreen(
    existingTag: EventTag? = null,
    existingTags: List<EventTag> = emptyList(),
    onSave: (EventTag) -> Unit,
    onDelete: ((TagEventChoice) -> Unit)? = null,
    onCancel: () -> Unit,
    onRuleToNL: ((String, LocalDate) -> String)? = { _, _ -> "Every Month on the 1st" },
    repository: EventRepository? = null,
    countTagEvents: (() -> TagEventCounts)? = null
) {
    val colors = LocalCalendarColors.current
    val isEdit = existingTag != null
    // Keyed on the tag id, so switching to a different tag re-seeds the form. Changes to
    // existingTags or the background colour alone do not reset what has been typed.
    var tag by remember(existingTag?.id) { mutableStateOf(initialFormState(existingTag, existingTags, colors.bg.toColour())) }
    // A set, so several cards can be open at once. toggle adds a card if it is absent and removes
    // it if present.
    var openCard by remember { mutableStateOf<Set<TagCard>>(emptySet()) }
    // At most one overlay is shown at a time; null means none.
    var openOverlay by remember { mutableStateOf<TagOverlay?>(null) }
    // Delete confirmation state and the event counts shown in it.
    var showDeleteDialog by remember { mutableStateOf(false) }
    var deleteCounts by remember { mutableStateOf(TagEventCounts.NONE) }
    // Members and external calendars for the overlays come from the repository; without one
    // they stay empty.
    val memberList by produceState(initialValue = emptyList<SharingMember>(), repository) {
        // Any exception from getSharingMembers is caught by runCatching and treated as an empty
        // list. The member marked isSelf is then dropped.
        val loaded = repository?.let { repo -> runCatching { repo.getSharingMembers() }.getOrNull() }
        value = (loaded ?: emptyList()).filterNot { it.isSelf }
    }
    // Loading runs on Dispatchers.Default. An options object with no choices becomes null, which
    // is what the option tiles and overlays receive when there is nothing to choose.
    val externalCal by produceState<ExternalCalendarsOptions?>(initialValue = null, repository) {
        value = repository?.let { repo ->
            withContext(Dispatchers.Default) { loadExternalCalendarsOptions(repo) }
        }?.takeIf { it.choices.isNotEmpty() }
    }
    // Org-wide default alerts that apply to this tag's events; only enabled ones are kept.
    val overallDefaults = LocalAppEventDefaults.current
        .applicableTo(CalendarItemKind.Event, tag.isAllDay == true)
        .map { it.alert }.filter { it.enabled }
    // Recomputed on every recomposition. It drives both the error text under the name field and
    // whether Save is enabled.
    val nameTaken = isNameTaken(tag.name, existingTags, existingTag?.id)
    // Local helper closing over openCard. Applying it twice to the same card returns the set to
    // its earlier state.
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
        // Each section is wrapped in a Box carrying a helpTopic modifier, so the help anchor
        // covers that whole region.
        Box(modifier = Modifier.helpTopic("tag.name"), contentAlignment = Alignment.TopStart) {
            NameField(name = tag.name, nameTaken = nameTaken, onNameChange = { tag = tag.copy(name = it) })
        }
        Box(modifier = Modifier.helpTopic("tag.colour"), contentAlignment = Alignment.TopStart) {
            TagColourCard(form = tag, onFormChange = { tag = it }, open = openCard.contains(TagCard.Colour), onToggle = { toggle(TagCard.Colour) })
        }
        Box(modifier = Modifier.helpTopic("tag.defaults"), contentAlignment = Alignment.TopStart) {
            TagDefaultsHeading(name = tag.name)
        }

        // ruleToText asks for today's date in the system time zone on each call, so descriptions
        // are relative to the current day. If onRuleToNL is null, the description is an empty
        // string.
        TagDefaultCards(
            form = tag, onFormChange = { tag = it },
            openCards = openCard, onToggle = { toggle(it) },
            onOpen = { openOverlay = it },
            ruleToText = { onRuleToNL?.invoke(it, Clock.System.todayIn(TimeZone.currentSystemDefault())) ?: "" }
        )

        SectionDivider("OPTIONS")
        // Drops the overall alerts whose ids the form has disabled, then substitutes the phone
        // variant wherever forDevice returns one. Example: enabled alerts A and B with B's id in
        // disabledOverallAlerts → the tiles show only A, in its phone form if it has one.
        val effectiveOverall = overallDefaults.filterNot { it.id in tag.disabledOverallAlerts }
            .map { it.forDevice("phone") ?: it }
        OptionTileGrid(tiles = tagOptionTiles(
            form = tag, overallOn = effectiveOverall, members = memberList, externalCalendars = externalCal,
            onOpen = { kind -> openOverlay = TagOverlay.Option(kind) }
        ))

        val isNew = !isEdit
        // Save needs a non-blank, unused name. "   " is blocked by isNotBlank. A case-only variant
        // of another tag's name is blocked by nameTaken.
        val canSave = tag.name.isNotBlank() && !nameTaken
        TagPageButtons(
            isNew = isNew, canSave = canSave,
            onSave = { saveTag(tag, existingTag, onSave) },
            onDelete = if (isEdit && onDelete != null) {
                {
                    // Counts are read once, when the button is tapped, so the dialog shows the
                    // numbers from that moment. Counts must be set before the flag, because the
                    // dialog branch reads them on the next recomposition.
                    deleteCounts = countTagEvents?.invoke() ?: TagEventCounts.NONE
                    showDeleteDialog = true
                }
            } else null
        )
    }

    // The overlays receive overallDefaults as computed above, before the disabled-id filter and
    // phone-variant mapping used for the tiles.
    TagPageOverlays(
        overlay = openOverlay,
        form = tag, onFormChange = { tag = it }, onClose = { openOverlay = null },
        overall = overallDefaults, members = memberList, externalCalendars = externalCal,
        ruleToText = { onRuleToNL?.invoke(it, Clock.System.todayIn(TimeZone.currentSystemDefault())) ?: "" },
        repository = repository
    )

    // The dialog title uses the saved name, not the edited one, and falls back to "this tag" when
    // that name is blank.
    if (showDeleteDialog) {
        val name = existingTag?.name?.takeIf { it.isNotBlank() } ?: "this tag"
        // Offer a choice about the tag's events only when some events use it.
        if (deleteCounts.hasEvents) {
            // The dialog is hidden before onDelete runs, whichever TagEventChoice the person
            // picks.
            DeleteTagChoiceDialog(
                tagName = name,
                counts = deleteCounts,
                onDelete = { choice ->
                    showDeleteDialog = false
                    onDelete?.invoke(choice)
                },
                onDismiss = { showDeleteDialog = false }
            )
        } else {
            // With no tagged events there is nothing to choose, so confirming always reports
            // TagEventChoice.AllEvents.
            ConfirmDeleteDialog(
                itemName = name,
                onConfirm = {
                    showDeleteDialog = false
                    onDelete?.invoke(TagEventChoice.AllEvents)
                },
                onDismiss = { showDeleteDialog = false },
                detail = "This removes the tag from all events that use it."
            )
        }
    }
}

/**
 * Converts the form, records a chosen colour for the tag name, then hands the tag to onSave. The
 * colour pick is recorded before onSave is called.
 */
private fun saveTag(
    form:        TagFormState,
    existingTag: EventTag?,
    onSave:      (EventTag) -> Unit
) {
    val tag = form.toEventTag(existingTag?.id)
    // Only remember a colour the person picked themselves.
    if (form.colourPickedByUser) {
        // When TitleColours.settings is null, no pick is recorded. The recorded pick is keyed by
        // the trimmed name from the converted tag, not the raw form text.
        TitleColours.settings?.recordPick(tag.name, form.colour, certain = true)
    }
    onSave(tag)
}

// Helper function to get today's date
fun today(): LocalDate {
    // Gives the local date of the current instant in the system's default time zone.
    return Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
}

// ── Top-level small composables ───────────────────────────────────────────────

@Composable
private fun TagPageHeader(isNew: Boolean, onCancel: () -> Unit) {
    val colors = LocalCalendarColors.current
    // Adds vertical padding around the header on top of the Column's own spacing.
    ScreenHeadingWithHelp(
        modifier = Modifier.padding(top = 20.dp, bottom = 12.dp)
    ) {
        TagPageHeaderContent(isNew, onCancel, colors)
    }
}

@Composable
private fun NameField(name: String, nameTaken: Boolean, onNameChange: (String) -> Unit) {
    val colors = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FormField(
            label = "NAME",
            value = name,
            onValueChange = onNameChange,
            placeholder = "Tag name",
            capitalization = KeyboardCapitalization.Words
        )
        // The message shows the trimmed name, matching how isNameTaken compared it.
        if (nameTaken) {
            Text(
                text = "You already have a tag called ${name.trim()}.",
                modifier = Modifier.padding(top = 6.dp),
                color = colors.danger,
                fontSize = 12.sp,
                fontFamily = LocalBodyFontFamily.current
            )
        }
    }
}

@Composable
private fun TagDefaultsHeading(name: String) {
    val c = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionDivider("DEFAULTS")
        // With a blank name, the sentence reads "Every new tagged event starts with these."
        val who = name.trim().ifBlank { "tagged" }
        Text(
            "Every new $who event starts with these. You can change any of them on the event.",
            color = c.muted, fontSize = 13.sp,
            fontFamily = LocalBodyFontFamily.current, lineHeight = 20.sp,
        )
    }
}

// ════════════════════════════════════════════════════════════
//  Create / edit tag screen
// ════════════════════════════════════════════════════════════

@Composable
private fun TagDefaultCards(
    form: TagFormState,
    onFormChange: (TagFormState) -> Unit,
    openCards: Set<TagCard>,
    onToggle: (TagCard) -> Unit,
    ruleToText: (String) -> String,
    onOpen: (TagOverlay) -> Unit
) {
    val colors = LocalCalendarColors.current
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── All day ────────────────────────────────────────────────────────
        AllDayRow(
            allDay = form.isAllDay == true,
            onToggle = {
                onFormChange(
                    form.copy(
                        isAllDay = it,
                        defaultStartTime = null,
                        defaultDuration = null
                    )
                )
            },
            colors = colors,
            modifier = Modifier.helpTopic("tag.all-day")
        )

        // ── Event time (hidden for all-day) ────────────────────────────────
        if (form.isAllDay != true) {
            // Shown unless isAllDay is true, so a null isAllDay is treated as a timed event.
            Box(modifier = Modifier.helpTopic("tag.time")) {
                // Tapping the end opens the start picker instead while no start time is set.
                // Clearing resets the start time and duration together.
                TagTimeCard(
                    start = form.defaultStartTime,
                    duration = form.defaultDuration,
                    open = TagCard.Time in openCards,
                    onToggle = { onToggle(TagCard.Time) },
                    onStartClick = { onOpen(TagOverlay.StartTimePicker) },
                    onEndClick = {
                        onOpen(
                            if (form.defaultStartTime == null) TagOverlay.StartTimePicker
                            else TagOverlay.EndTimePicker
                        )
                    },
                    onDurationClick = { onOpen(TagOverlay.DurationPicker) },
                    onClear = {
                        onFormChange(
                            form.copy(
                                defaultStartTime = null,
                                defaultDuration = null
                            )
                        )
                    }
                )
            }
        }

        // ── Date rule ──────────────────────────────────────────────────────
        Box(modifier = Modifier.helpTopic("tag.when")) {
            // Choosing no repeat sets the default rule to null. Any other rule is chosen in the
            // Repeat overlay.
            TagWhenCard(
                rule = form.defaultDslRule,
                ruleToText = ruleToText,
                open = TagCard.When in openCards,
                onToggle = { onToggle(TagCard.When) },
                onOpenRepeatSheet = { onOpen(TagOverlay.Repeat) },
                onNoRepeat = { onFormChange(form.copy(defaultDslRule = null)) }
            )
        }

        // ── Visibility ─────────────────────────────────────────────────────
        Box(modifier = Modifier.helpTopic("tag.visibility")) {
            TagVisibilityCard(
                visibility = form.visibility,
                open = TagCard.Visibility in openCards,
                onToggle = { onToggle(TagCard.Visibility) },
                onChange = { onFormChange(form.copy(visibility = it)) }
            )
        }
    }
}

// Small section heading: a label between two horizontal dividers, laid out in a row.
@Composable
private fun SectionDivider(label: String) {
    val colors = LocalCalendarColors.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Both dividers take weight 1f, so they share the leftover width equally and the label
        // sits in the middle.
        HorizontalDivider(modifier = androidx.compose.ui.Modifier.weight(1f), color = colors.divider)
        Text(
            text = label,
            color = colors.muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = LocalBodyFontFamily.current,
            letterSpacing = 1.sp,
        )
        HorizontalDivider(modifier = androidx.compose.ui.Modifier.weight(1f), color = colors.divider)
    }
}

// Save/create button, plus a delete button when onDelete is given.
@Composable
private fun TagPageButtons(
    isNew: Boolean,
    canSave: Boolean,
    onSave: () -> Unit,
    onDelete: (() -> Unit)?,
) {
    val c: CalendarColors = LocalCalendarColors.current
    val font = LocalBodyFontFamily.current
    // One shape is used for clipping both buttons and for the delete button's border, so the
    // outline matches the clipped corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .helpTopic("tag.save")
                .fillMaxWidth()
                .clip(shape)
                .background(if (canSave) c.accent else c.faint)
                .clickable(enabled = canSave, onClick = onSave)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (isNew) "Create Tag" else "Save",
                color = c.bg,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = font,
            )
        }
        // NewEditTagScreen passes null here for new tags and whenever no onDelete callback was
        // given.
        if (onDelete != null) {
            Box(
                modifier = Modifier
                    .helpTopic("tag.delete")
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.5.dp, c.border, shape)
                    .clickable(onClick = onDelete)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Delete Tag",
                    color = c.danger,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = font,
                )
            }
        }
    }
}

// Maps a tag icon name to its vector; unknown names give null.
private fun resolveTagIcon(name: String): (androidx.compose.ui.graphics.vector.ImageVector)? = when (name) {
    "tag" -> androidx.compose.material.icons.Icons.Default.LocalOffer
    "book" -> androidx.compose.material.icons.Icons.Default.Book
    "heart" -> androidx.compose.material.icons.Icons.Default.Favorite
    "star" -> androidx.compose.material.icons.Icons.Default.Star
    "bolt" -> androidx.compose.material.icons.Icons.Default.Bolt
    // Closest available icons for briefcase and handshake.
    "briefcase" -> Icons.Default.WorkOutline
    "handshake" -> Icons.Default.People
    else -> null
}

// MARK: - Help surface registration
//
// Anchor catalogue for the New/Edit Tag screen.
fun com.ralrazo.help.HelpRegistry.registerTagScreens() {
    // Each call adds one help topic with its id, title and body text to this registry.
    register(com.ralrazo.help.HelpTopic(
        id = "tag.name", title = "Tag name",
        body = "What the tag is called. It shows on every item it's attached to, so keep it short — 'work', 'school', 'errand'. The tag id below is only the internal handle.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.icon", title = "Tag icon",
        body = "The mark that stands in for the tag wherever there isn't room for the name. Pick the one that's quick to tell apart from the others.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.color", title = "Tag colour",
        body = "The colour shown on the icon. It's also what the quiet tint uses when this tag is switched on under Appearance. Use Custom… for a colour that isn't in the palette.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.save", title = "Save",
        body = "Keep what you've typed. This writes the tag to disk and takes effect at once — it is not a draft to come back to later.",
    ))
    register(com.ralrazo.help.HelpTopic(
        id = "tag.delete", title = "Delete tag",
        body = "Remove the tag locally. It is not a cloud delete; attached items will behave as if this tag no longer exists.",
    ))
}

/**
 * Preview of a new tag with two existing tags, so the starting colour is chosen against their
 * colours and typing "work" shows the duplicate-name error.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE8DCC5)
@Composable
private fun NewEditTagScreen_NewTag_Preview() {
    val existing = listOf(
        EventTag.fixed("1", "Personal",  Colour.fromHex("#9C6B2E")!!),
        EventTag.fixed("2", "Work",      Colour.fromHex("#4A6B9C")!!),
    )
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

/**
 * Preview of an edit. existingTags holds the same tag, and its id matches, so its own name is not
 * flagged as taken. With no onDelete, no delete button appears.
 */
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

/**
 * Returns an empty string whatever rule and date it is given.
 */
private fun emptyTextFor(s: String, date: LocalDate): String = ""

// Closes the card if it is open, opens it otherwise.
private fun toggleOpenCard(openCards: MutableState<Set<TagCard>>, card: TagCard) {
    // Reads the current set and writes back a copy with the card added or removed, the same rule
    // as toggle inside NewEditTagScreen.
    writeOpenCards(openCards, if (readOpenCards(openCards).contains(card)) readOpenCards(openCards) - card else readOpenCards(openCards) + card)
}

private fun setFormName(form: MutableState<TagFormState>, it: String) {
    writeForm(form, readForm(form).copy(name = it))
}

private fun replaceForm(form: MutableState<TagFormState>, it: TagFormState) {
    writeForm(form, it)
}

/**
 * Describes the rule relative to today's date from today().
 */
private fun describeRule(onRuleToNL: (String, LocalDate) -> String, rule: String): String = onRuleToNL(rule, today())

private fun showOverlay(overlay: MutableState<TagOverlay>, it: TagOverlay) {
    writeOverlay(overlay, it)
}

private fun showOptionSheet(overlay: MutableState<TagOverlay>, it: TagOptionSheet) {
    writeOverlay(overlay, TagOverlay.Option(it))
}

/**
 * Reads the form's value at call time, so the tag that is saved reflects the latest edits.
 */
private fun saveCurrentTag(existingTag: EventTag?, onSave: (EventTag) -> Unit, form: MutableState<TagFormState>) {
    saveTag(readForm(form), existingTag, onSave)
}

/**
 * Same order as the inline delete handler: counts are stored before the dialog flag is raised.
 */
private fun showDeleteCounts(countTagEvents: (() -> TagEventCounts)?, deleteCounts: MutableState<TagEventCounts>, showDeleteDialog: MutableState<Boolean>) {
    writeDeleteCounts(deleteCounts, countTagEvents?.invoke() ?: TagEventCounts.NONE)
    writeShowDeleteDialog(showDeleteDialog, true)
}

/**
 * The dialog is hidden before onDelete runs. A null onDelete only closes the dialog.
 */
private fun confirmDelete(onDelete: ((TagEventChoice) -> Unit)?, showDeleteDialog: MutableState<Boolean>, choice: TagEventChoice) {
    writeShowDeleteDialog(showDeleteDialog, false)
    onDelete?.invoke(choice)
}

/**
 * Closes the dialog and reports TagEventChoice.KeepEvents.
 */
private fun keepEvents(onDelete: ((TagEventChoice) -> Unit)?, showDeleteDialog: MutableState<Boolean>) {
    writeShowDeleteDialog(showDeleteDialog, false)
    onDelete?.invoke(TagEventChoice.KeepEvents)
}

/**
 * Each read and write helper from here down only gets or sets the value of the state holder it is
 * given.
 */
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
    // Arguments are passed by position, in the same order as NewEditTagScreen's parameters, so
    // that order must not change independently.
    NewEditTagScreen(existingTag, existingTags, onSave, onDelete, onCancel, onRuleToNL, repository, countTagEvents)
}

@Composable
private fun TagPageHeaderIconBack(colors: CalendarColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.accent)
}

// Title of the tag page with the cancel button, both aligned to the start.
@Composable
private fun TagPageHeaderContent(
    isNew: Boolean,
    onCancel: () -> Unit,
    colors: CalendarColors,
) {
    // The Box stacks the title and the back button at the same start position. The IconButton is
    // emitted second, so it is drawn above the title.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        EventFormHeader(if (isNew) "New Tag" else "Edit Tag")
        IconButton(onClick = onCancel) { TagPageHeaderIconBack(colors) }
    }
}

// ── Default Cards ──────────────────────────────────────────────────────────────

private fun defaultCardsFlagChange(
    onFormChange: (TagFormState) -> Unit,
    form: TagFormState,
    enabled: Boolean,
) {
    // Turning the flag off stores null rather than false, so the field is only ever true or null
    // from this helper.
    onFormChange(
        form.copy(
            newDefaultCardVisEnabled = if (enabled) true else null,
        ),
    )
}

private fun defaultCardsVisibilityChange(
    onFormChange: (TagFormState) -> Unit,
    form: TagFormState,
    visibility: ViewVisibility,
) {
    // Replaces only the visibility and leaves every other form field unchanged.
    onFormChange(form.copy(newDefaultCardVisibility = visibility))
}

// ── Previews ──────────────────────────────────────────────────────────────────

@Composable
private fun NewTagPreview(
    existingTags: List<EventTag>,
) {
    // Uses the defaults for everything else, so there is no delete button and no repository data.
    NewEditTagScreen(
        existingTags = existingTags,
        onSave = {},
        onCancel = {},
    )
}

@Composable
private fun EditTagPreview(
    tag: EventTag,
) {
    // onDelete is given but countTagEvents is not, so the delete button opens the plain
    // confirmation dialog.
    NewEditTagScreen(
        existingTag = tag,
        onSave = {},
        onDelete = {},
        onCancel = {},
    )
}
