package com.ralrazo.ui.screens.variant_event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrazo.LocalBodyFontFamily
import com.ralrazo.LocalCalendarColors
import com.ralrazo.LocalCalendarThemeMode
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.UnseenReference
import com.ralrazo.drafts.RestoredForm
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.save.asVariantOf
import com.ralrazo.ui.adaptive.OutlinedButton
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.new_event.InnerEventDraft
import com.ralrazo.ui.new_event.toFormState
import com.ralrazo.ui.screens.base_event.EventFormConfig
import com.ralrazo.ui.screens.base_event.NewEventScreen
import kotlinx.datetime.LocalDate

/**
 * The form for one variant of [base] (a shift of a group), opening on [opening]'s values, or on
 * the base's when there is none. It is the event form with the variant's labels and sections;
 * [config]'s header, title row and the back, finish and extra actions sit above it.
 *
 * A save is checked as the variant it becomes, through [loopThrough] and [unseenIn] with nothing
 * else unsaved, and reaches [onSave] carrying [resumedDraft]'s inner events. A new [prefillKey]
 * starts the form afresh.
 */
@Composable
fun NewVariantEventScreen(
    base: EventSeries,
    opening: EventSeries?,
    tags: List<EventTag>,
    repository: EventRepository,
    onAddTag: (String, Colour) -> EventTag,
    onSave: (EventDraft, EventSeries?) -> Unit,
    onCancel: () -> Unit,
    expandRule: (String, LocalDate, LocalDate?) -> List<LocalDate>,
    ruleToNl: (String, LocalDate) -> String?,
    nlToRule: (String) -> String?,
    config: VariantFormConfig,
    prefillKey: Any?,
    loopThrough: (List<EventSeries>) -> RuleLoop?,
    resumedDraft: List<InnerEventDraft>,
    unseenIn: (changed: List<EventSeries>, unsaved: List<EventSeries>) -> List<UnseenReference>,
) {
    val theme = LocalCalendarThemeMode.current
    val formConfig = EventFormConfig(
        submitLabel = config.submitLabel,
        formTitle = config.noun,
        showRecurrence = config.showRepeat,
        fixedTitle = if (config.showNameField) null else opening?.title,
        showColour = config.showColourSection,
        showVariantsTile = false,
        headerSlot = { VariantHeader(config) },
    )
    key(prefillKey) {
        val initial = remember { RestoredForm((opening ?: base).toFormState(theme).copy(isNewItem = opening == null, isEventColourAuto = opening == null), null) }
        NewEventScreen(
            tags = tags,
            repository = repository,
            onAddTag = onAddTag,
            onSave = { draft, _ -> onSave(draft.copy(innerEventDrafts = resumedDraft), opening) },
            eventFormConfig = formConfig,
            expandRule = expandRule,
            ruleToNl = ruleToNl,
            nlToRule = nlToRule,
            onCancel = onCancel,
            initialForm = initial,
            loopThrough = { row -> loopThrough(listOf(row.asVariantOf(base))) },
            unseenIn = { row -> unseenIn(listOf(row.asVariantOf(base)), emptyList()) },
        )
    }
}

/** The config's header and title row, then its back, extra and finish actions in one row. */
@Composable
private fun VariantHeader(config: VariantFormConfig) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        config.headerSlot?.invoke()
        config.titleSlot?.invoke()
        val actions = listOfNotNull(config.backAction, config.extraAction, config.finishAction)
        if (actions.isNotEmpty()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                actions.forEach { action -> ActionButton(action, Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun ActionButton(action: VariantFormAction, modifier: Modifier) {
    val colors = LocalCalendarColors.current
    OutlinedButton(
        onClick = action.onClick,
        enabled = action.enabled,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.accent),
    ) {
        Text(action.label, fontSize = 13.sp, fontFamily = LocalBodyFontFamily.current)
    }
}
