package com.ralrazo.ui.sheets.repeat

import androidx.compose.runtime.State
import com.example.cal.enums.MissingDayPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes the requested [policy]'s rule into the sheet state. Deriving the rule from the prompt
 * itself means flipping away and back to a policy re-derives the exact same rule each time.
 * Reads the latest state rather than the composition-time snapshot, so edits made in the
 * meantime aren't lost. The rule text and rows are computed off the main thread.
 */
internal suspend fun repeatSmartBodyPromptUpdate(
    prompt: SmartShortMonthPrompt,
    policy: MissingDayPolicy,
    onStateChange: (RepeatSheetState) -> Unit,
    latestState: State<RepeatSheetState>,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
) {
    val st = latestState.value
    // The prompt kept in state wins over the argument, which is used only when state holds none.
    val currentPrompt = st.smartShortMonthPrompt ?: prompt
    val dsl = smartShortMonthDsl(currentPrompt, policy)
    // onRuleToNl runs on the Default dispatcher, so it must not touch main-thread-only state.
    val plain = withContext(Dispatchers.Default) { onRuleToNl(dsl) }
    val blocks = withContext(Dispatchers.Default) { manualRowsFor(dsl, onRuleToNl, availableCategories) }
    onStateChange(latestState.value.withChosenSmartShortMonthPolicy(currentPrompt, dsl, plain, blocks))
}
