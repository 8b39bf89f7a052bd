package com.ralrazo.ui.screens.variant_event

import androidx.compose.runtime.Composable
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.ui.colours.Colour
import com.ralrazo.ui.new_event.EventDraft
import com.ralrazo.ui.screens.base_event.EventFormConfig
import com.ralrazo.ui.screens.base_event.NewEventScreen
import kotlinx.datetime.LocalDate

/**
 * Opens the base event screen with the variant form config. The callback defaults are non-null
 * lambdas that return an empty list or empty string, so a caller that omits them still hands real
 * functions through, not null.
 */
@Composable
public fun NewVariantScreen(
    parentEvent: EventSeries? = null,
    availableTags: List<EventTag>,
    onAddTag: (String, Colour) -> EventTag,
    onSave: ((EventDraft, EventSeries?) -> Unit)? = { _, _ -> },
    // Initial rule to show (optional)
    defaultDslRule: String? = null,
    // Start date the form opens with (optional)
    defaultStartDate: LocalDate? = null,
    // DSL expander for rule preview inside the variant form (optional)
    onExpandRule: ((dsl: String, from: LocalDate, to: LocalDate?) -> List<LocalDate>)? = { _, _, _ -> emptyList() },
    // Rule → natural language for the live preview
    onRuleToNL: ((dsl: String, today: LocalDate) -> String?)? = { _, _ -> "" },
    // NL → DSL for the "Plain language" rule input
    onParseNl: ((nl: String) -> String?)? = { "" },
) {
    // Only the form config is fixed here. Every other argument is passed on as given, a missing
    // callback as one that does nothing.
    NewEventScreen(
        tags = availableTags,
        onAddTag = onAddTag,
        onSave = onSave ?: { _, _ -> },
        defaultDslRule = defaultDslRule,
        eventFormConfig = EventFormConfig.forVariant(),
        defaultStartDate = defaultStartDate,
        expandRule = onExpandRule ?: { _, _, _ -> emptyList() },
        ruleToNl = onRuleToNL ?: { _, _ -> null },
        nlToRule = onParseNl ?: { null },
    )
}
