package com.ralrazo.ui.new_event

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.ralrazo.data.RuleLoop
import com.ralrazo.ui.sheets.AppBottomSheet
import kotlinx.datetime.LocalDate

private val ChainGutter = 30.dp
private val LinkIndent = 30.dp

/**
 * The rule-loop sheet: a bottom sheet titled from the loop, hosting [RuleLoopSheetContent].
 */
@Composable
fun RuleLoopSheet(
    loop: RuleLoop,
    ruleToNL: (String, LocalDate) -> String,
    onClose: () -> Unit,
    /**
     * Null when the sheet is read-only; no change action is offered then.
     */
    onChangeRule: (() -> Unit)?,
    /**
     * Which surface opened the sheet; it drives the copy and the help conditions.
     */
    moment: LoopMoment = LoopMoment.Saving,
) {
    // The title pair is joined with no separator, so any space between the lead and the accent
    // word must come from the lead itself.
    val (lead, accentWord) = RuleLoopCopy.title(loop)
    // This tag matches the frame's contentTag below.
    AppBottomSheet(onClose, lead + accentWord, "screen.rule-loop") {
        RuleLoopSheetContent(loop, ruleToNL, onClose, onChangeRule, moment)
    }
}

/**
 * The body of the rule-loop sheet, laid out through the shared [RuleSheetFrame] chrome.
 */
@Composable
fun RuleLoopSheetContent(
    loop: RuleLoop,
    ruleToNL: (String, LocalDate) -> String,
    onClose: () -> Unit,
    onChangeRule: (() -> Unit)?,
    moment: LoopMoment = LoopMoment.Saving,
) {
    RuleSheetFrame(
        eyebrow = RuleLoopCopy.eyebrow(loop, moment),
        title = RuleLoopCopy.title(loop),
        explainer = RuleLoopCopy.explainer(loop, moment),
        hint = RuleLoopCopy.hint(loop, moment),
        primary = SheetAction("Close", onClose),
        secondary = onChangeRule?.let {
            // The change action exists only when onChangeRule is non-null, and its label depends
            // on the opening surface.
            SheetAction(RuleLoopCopy.changeLabel(loop, moment), it)
        },
        contentTag = "screen.rule-loop",
        helpConditions = loopHelpConditions(moment),
    ) {
        RuleLoopLinks(loop, ruleToNL)
    }
}

// Help conditions shown for each surface that can open the sheet.
private fun loopHelpConditions(moment: LoopMoment): Set<String> = when (moment) {
    LoopMoment.Saving -> setOf("from a form")
    LoopMoment.Standing -> setOf("the loop is already in your calendar")
    // These surfaces show no help conditions. With no else branch, any new LoopMoment must be
    // handled here.
    LoopMoment.EventPage, LoopMoment.Renaming -> emptySet()
}
