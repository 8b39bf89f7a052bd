/*
 * Compose UI for a wizard that builds an event group in four stages. EventGroupWizard switches on
 * the wizard's stage and shows one of these: the name-and-shifts step, a defaults form built on
 * NewEventScreen, per-shift variant forms, or the rota step, which saves the group. Every stage
 * reads and writes the same EventGroupWizardState, and an effect saves that state as a draft
 * shortly after each change. A rule loop returned by the save is kept in composable state and
 * shown in a sheet, which can reopen the shift involved. ShiftForms works out which shift is on
 * screen and wires up its navigation actions, and its loop and reference checks combine the
 * committed shifts with the group as base.
 */
package com.ralrazo.ui.screens.event_group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrazo.CalendarState
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.LocalHeaderFontFamily
import com.ralrazo.data.RuleLoop
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.help.LocalHelpMode
import com.ralrazo.help.helpTopic
import com.ralrazo.models.EventRelation
import com.ralrazo.save.asNewRow
import com.ralrazo.save.asVariantOf
import com.ralrazo.save.saveEventGroup
import com.ralrazo.ui.adaptive.clickable
import com.ralrazo.ui.colours.ThemeColourTransformer
import com.ralrazo.ui.colours.TitleColours
import com.ralrazo.ui.colours.asComposeColor
import com.ralrazo.ui.new_event.RuleLoopSheet
import com.ralrazo.ui.screens.base_event.EventFormConfig
import com.ralrazo.ui.screens.base_event.NewEventScreen
import com.ralrazo.ui.screens.variant_event.NewVariantEventScreen
import com.ralrazo.ui.screens.variant_event.VariantFormAction
import com.ralrazo.ui.screens.variant_event.VariantFormConfig

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

/**
 * Debounce window in milliseconds. A new snapshot cancels the pending wait, so a burst of edits
 * leads to one save 400 ms after the last change.
 */
private const val WizardDraftSaveDelayMs = 400L

/** Runs the event-group wizard: names and shifts, group defaults, per-shift forms, then the rota. */
@Composable
fun EventGroupWizard(
    state: CalendarState,
    wizard: EventGroupWizardState,
    currentThemeMode: ThemeColourTransformer.Theme,
    onCancel: () -> Unit,
) {
    // Save the wizard's progress whenever its snapshot changes, debounced so rapid edits save once.
    // `drop(1)` skips the immediate seeded emission.
    LaunchedEffect(wizard) {
        // snapshotFlow re-reads wizard.snapshot() whenever Compose state read inside it changes,
        // and emits only when the result differs from the previous one.
        snapshotFlow { wizard.snapshot() }
            .drop(1)
            .collectLatest {
                // collectLatest cancels this delay, and the save after it, as soon as a newer
                // snapshot arrives.
                delay(WizardDraftSaveDelayMs)
                // The wizard itself is passed, not the emitted snapshot, so the save sees the
                // state as it is when the delay ends.
                state.draftKeeper.saveGroup(wizard)
            }
    }

    // A rule loop returned by saving the group is shown in a sheet over the wizard.
    var finishLoop by remember { mutableStateOf<RuleLoop?>(null) }
    // The sheet is composed only while finishLoop is non-null. Both the dismiss callback and the
    // reopen callback clear it, which removes the sheet on the next recomposition.
    finishLoop?.let { loop ->
        RuleLoopSheet(
            loop,
            { r, s -> state.ruleToNL(r, s) },
            { finishLoop = null },
            // Reopen the first shift whose own rule, or one of whose inner drafts, is part of the loop.
            {
                finishLoop = null
                // A shift's own id is searched first, then its inner drafts. If neither matches,
                // the sheet still closes and no shift is reopened.
                val loopIds = loop.links.map { it.series.id }.toSet()
                (wizard.shifts.firstOrNull { it.id in loopIds }
                    ?: wizard.shifts.firstOrNull { df -> df.innerEventDrafts.any { it.draft.id in loopIds } })
                    ?.let { wizard.reopenShift(it.id) }
            },
        )
    }

    // Keep the help-mode topic in step with the wizard stage; stages without a topic leave it alone.
    val helpMode = LocalHelpMode.current
    val stageTopic = wizardHelpTopic(wizard.stage)
    // SideEffect runs after each composition that succeeds, so the topic is written only once the
    // current stage has actually been composed.
    SideEffect { if (helpMode != null && stageTopic != null) helpMode.screenTopic = stageTopic }

    when (wizard.stage) {
        WizardStage.NameShifts -> NameShiftsStep(wizard, onCancel)

        // Coming back to Defaults restores the form's edits via `defaultsFormInProgress`.
        WizardStage.Defaults -> {
            // remember has no keys, so the restored form is read once each time the Defaults
            // branch enters composition. Later writes to defaultsFormInProgress do not
            // re-initialise the form while this stage stays on screen.
            val screenInitialForm = remember { wizard.defaultsFormInProgress?.let { RestoredForm(it, null) } }
            // The header lambda is the block the form shows above its fields: a step badge, then
            // the chips for the seeds the defaults apply to.
            val config = EventFormConfig.forEventGroupDefaults(wizard.resolvedGroupTitle()) {
                Column(Modifier.helpTopic("screen.group-defaults")) {
                    WizardStepBadge(wizard.step, "New Group · ${wizard.resolvedGroupTitle()}")
                    Spacer(Modifier.height(6.dp))
                    AppliesToRow(wizard.seeds)
                }
            }
            NewEventScreen(
                state.tags,
                state.repository,
                { name, color -> state.addTag(name, color, currentThemeMode) },
                { draft, _ -> wizard.completeGroupStep(draft) },
                defaultTags = wizard.defaultTags,
                eventFormConfig = config,
                expandRule = { r, s, e -> state.expandRuleForPreview(r, s, e) },
                ruleToNl = { r, s -> state.ruleToNL(r, s) },
                nlToRule = { nl -> state.ruleFromNL(nl) },
                onCancel = { wizard.reopenNameStep() },
                initialForm = screenInitialForm,
                // Mirror the live form into `defaultsFormInProgress` so it can be restored above.
                onFormChange = { form, _, _ -> wizard.defaultsFormInProgress = form },
            )
        }

        WizardStage.Shifts -> {
            ShiftForms(state, wizard, currentThemeMode)
        }

        // The first callback previews a rule's dates. A blank dslRule gives an empty set and is
        // never expanded.
        WizardStage.Rota -> RotaStep(
            wizard,
            { d ->
                if (d.dslRule.isBlank()) emptySet()
                else state.expandRuleForPreview(d.dslRule, d.startDate, d.endDate).toSet()
            },
            {
                // requireNotNull throws IllegalArgumentException if the group is still null when
                // the rota is saved.
                val group = requireNotNull(wizard.group)
                // A non-null loop stored here opens the RuleLoopSheet above on the next
                // recomposition, leaving the wizard on the Rota stage.
                finishLoop = state.saveEventGroup(
                    group,
                    wizard.shifts.toList(),
                    currentThemeMode,
                    wizard.rotaCodesById(group.id),
                )
                // Record the colour picks only when the save did not stop on a rule loop.
                if (finishLoop == null) {
                    // When TitleColours.settings is null, the picks are dropped without error.
                    wizard.colourPicks().forEach { (name, colour) ->
                        TitleColours.settings?.recordPick(name, colour)
                    }
                }
            },
            state.rotaEntersByDay,
            state::rememberRotaEntryMode,
        )
    }
}

/**
 * The when has no else branch, so it must name every WizardStage. A new stage will not compile
 * until it gets a topic or null here.
 */
private fun wizardHelpTopic(stage: WizardStage): String? = when (stage) {
    WizardStage.NameShifts -> "screen.group-name-shifts"
    WizardStage.Defaults -> "screen.group-defaults"
    WizardStage.Shifts -> null
    WizardStage.Rota -> "screen.group-rota"
}

/** The per-shift forms: each shift is edited as a variant of the group-as-base event. */
@Composable
private fun ShiftForms(
    state: CalendarState,
    wizard: EventGroupWizardState,
    currentThemeMode: ThemeColourTransformer.Theme,
) {
    // With no group-as-base event, nothing is drawn at all, including the add-shift sheet.
    val base = wizard.groupAsBaseEvent() ?: return
    val seed = wizard.currentSeed()
    val editing = wizard.shiftBeingEdited()
    // The form opens on the shift being edited, else on the current seed.
    val opening = editing?.let { wizard.shiftAsEvent(it) } ?: seed?.let { wizard.seedAsEvent(it) }
    // The count of seeds with no draft includes the seed now on screen. With 3 seeds and 1
    // drafted, remaining is 2 and the button reads "Next Shift". When 1 is left, it reads "Add
    // Shift".
    val remaining = wizard.seeds.count { wizard.draftFor(it) == null }
    val onScreenId = editing?.id ?: seed?.id
    // 1-based position of the current seed, or the seed count when there is none.
    val position = seed?.let { wizard.seeds.indexOf(it) + 1 } ?: wizard.seeds.size
    val doneIds = wizard.shifts.map { it.id }.toSet()

    // Designing a fresh shift from scratch.
    if (wizard.addingShift) {
        val title = "New Group · ${wizard.resolvedGroupTitle()}"
        // The colour is chosen once while the sheet stays in composition. Opening the sheet again
        // after it has left composition picks a fresh colour.
        val newSeed = remember { ShiftSeed(colour = wizard.nextSeedColour(currentThemeMode)) }
        // The sheet is composed alongside the variant form below it, not in place of it.
        AddShiftSheet(
            title,
            newSeed,
            wizard.namedSeeds,
            wizard.daysOffCode,
            { new -> wizard.addShift(new, false) },
            { wizard.cancelAddingShift() },
        )
    }

    val resumedDraft = editing?.innerEventDrafts ?: emptyList()
    // Changes whenever a shift is committed, the edited shift changes, or the seed moves on.
    val prefillKey = Triple(wizard.shifts.size, wizard.editingShiftId, seed?.id)
    val applyLabel = if (editing != null) "Save Shift" else if (remaining > 1) "Next Shift" else "Add Shift"
    // While editing, the title names the seed the edited shift belongs to.
    val titleSeed = editing?.let { shift -> wizard.seeds.firstOrNull { it.id == shift.id } } ?: seed
    val shiftTitle: (@Composable () -> Unit)? = titleSeed?.let { open -> @Composable { ShiftTitle(open) } }

    // "Next" is only enabled once the shift on screen has been committed.
    val hasNext = onScreenId != null && wizard.shifts.any { it.id == onScreenId }
    // onScreenId can be null, and it is passed through unchanged to openShiftAfter and
    // openShiftBefore.
    val nextAction = VariantFormAction("Next", hasNext) { wizard.openShiftAfter(onScreenId) }
    val previousAction = VariantFormAction("Previous", true) { wizard.openShiftBefore(onScreenId) }
    val addAction = VariantFormAction("Add Shift", true) { wizard.beginAddingShift() }

    val config = VariantFormConfig.forGroupShift(
        {
            Column(Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    WizardBackChip(wizard::reopenGroupStep)
                    WizardStepBadge(
                        wizard.step,
                        "Shift $position of ${wizard.seeds.size} · ${wizard.resolvedGroupTitle()}",
                    )
                }
                Spacer(Modifier.height(14.dp))
                ShiftChipRow(
                    wizard.seeds,
                    wizard.editingShiftId ?: seed?.id,
                    doneIds,
                    onSelect = wizard::reopenShift,
                )
            }
        },
        nextAction,
        applyLabel,
        shiftTitle,
        previousAction,
        addAction,
    )

    NewVariantEventScreen(
        base,
        opening,
        state.tags,
        state.repository,
        { n, c -> state.addTag(n, c, currentThemeMode) },
        { draft, _ -> wizard.commitShift(draft); wizard.openShiftAfter(onScreenId) },
        { wizard.reopenGroupStep() },
        { r, s, e -> state.expandRuleForPreview(r, s, e) },
        { r, s -> state.ruleToNL(r, s) },
        { nl -> state.ruleFromNL(nl) },
        config,
        prefillKey,
        // The loop check sees the given rows plus every other committed shift (and its inner drafts)
        // and the group as base.
        { rows ->
            val others = wizard.shifts.filter { shift -> rows.none { it.id == shift.id } }.flatMap { shift ->
                listOf(shift.asNewRow().asVariantOf(base)) + shift.innerEventDrafts.map { it.draft.asNewRow() }
            }
            // The base is copied with its relation set to GroupBase. The base object held by the
            // wizard is left unchanged.
            state.ruleLoopThrough(rows, others + base.copy(relation = EventRelation.GroupBase))
        },
        resumedDraft,
        { changed, unsaved ->
            val others = wizard.shifts.filter { shift -> changed.none { it.id == shift.id } }.flatMap { shift ->
                listOf(shift.asNewRow().asVariantOf(base)) + shift.innerEventDrafts.map { it.draft.asNewRow() }
            }
            state.unseenReferences(changed, unsaved + others + base.copy(relation = EventRelation.GroupBase))
        },
    )
}

/** The shift's name, with a rule in the seed's colour and a note on how edits apply. */
@Composable
private fun ShiftTitle(seed: ShiftSeed) {
    val C = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    val displayFont = LocalHeaderFontFamily.current
    val themeMode = LocalCalendarThemeMode.current
    // The seed's colour is resolved for the current theme mode before it is converted for drawing.
    val colourTint = seed.colour.colourForTheme(themeMode).asComposeColor()

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "SHIFT",
            fontFamily = body, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = C.faint,
            letterSpacing = 1.sp,
        )
        Text(
            seed.name,
            fontFamily = displayFont, fontSize = 36.sp, fontWeight = FontWeight.Bold,
            color = C.text, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        )
        Spacer(Modifier.height(12.dp))
        // Fading rule — the seed's own colour at the centre, clear at each end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    Brush.horizontalGradient(
                        0.0f to Color.Transparent,
                        0.24f to colourTint,
                        0.76f to colourTint,
                        1.0f to Color.Transparent,
                    ),
                ),
        ) {}
        Spacer(Modifier.height(10.dp))
        Text(
            "Everything below starts as the group set it. Change anything and it becomes ${seed.name}'s own.",
            fontFamily = displayFont, fontSize = 15.sp, color = C.muted,
            textAlign = TextAlign.Center, lineHeight = 21.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        )
    }
}

/** A small back-arrow chip. */
@Composable
private fun WizardBackChip(onClick: () -> Unit) {
    val C = LocalCalendarColors.current
    // The interaction source is remembered so it survives recomposition. With indication set to
    // null, a tap shows no ripple or highlight.
    val interaction = remember { MutableInteractionSource() }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = Modifier
            .size(34.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(C.surface2)
            .border(1.dp, C.border, RoundedCornerShape(9.dp))
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    ) {
        Text("←", fontSize = 15.sp, color = C.muted)
    }
}

/** A labelled row of chips for the shifts the group defaults apply to. */
@Composable
private fun AppliesToRow(seeds: List<ShiftSeed>) {
    val C = LocalCalendarColors.current
    val body = LocalBodyFontFamily.current
    // The label and chips are stacked in a left-aligned column across the full width.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            "APPLIES TO",
            fontFamily = body, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = C.muted,
            letterSpacing = 0.5.sp,
        )
        Spacer(Modifier.height(10.dp))
        ShiftChipRow(seeds)
    }
}
