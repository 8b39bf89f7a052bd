package com.ralrazo.ui.sheets.repeat

import com.example.cal.rules.GroupedRule
import com.example.cal.rules.SingleDateRule
import com.example.cal.rules.SubDailyRule
import com.example.cal.rules.utils.EndsAfter
import com.example.cal.rules.utils.GroupBounds
import com.example.cal.rules.utils.ManualDates
import com.example.cal.rules.utils.RuleSpelling
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/**
 * Resolves a host's incoming rule into the sheet's draft. Hiding the sheet closes the draft but keeps it;
 * while the sheet is open the draft is left as it is. Reopening with the same rule keeps the user's edits,
 * and reopening with a different rule seeds a new draft.
 */
internal fun SeededRepeatSheet.forHost(
    rule: String,
    showing: Boolean,
    ruleToNl: (String) -> String,
): SeededRepeatSheet = when {
    // Returning the same instance when already closed leaves the held draft untouched, so hiding
    // the sheet twice changes nothing.
    !showing -> if (open) copy(open = false) else this
    open -> this
    this.rule != rule ->
        SeededRepeatSheet(rule, repeatSheetStateFor(rule, ruleToNl), open = true)

    else -> copy(open = true)
}

/**
 * Converts a saved rule's DSL into the [RepeatSheetState] the sheet edits.
 */
internal fun repeatSheetStateFor(
    dslRule: String,
    ruleToNl: (String) -> String,
): RepeatSheetState {
    val stored = ManualDates.split(dslRule)

    // An empty pattern with no manual dates opens as a default, fresh sheet.
    if (stored.pattern.isBlank() && !stored.hasManual) return RepeatSheetState()

    // The rule's own end is split off so the pattern rows are edited without it; it is put back as
    // Ends state further down.
    val ruleEnd = ruleEndOf(stored.pattern)
    val repeating = if (ruleEnd != null) stored.copy(pattern = ruleEnd.first) else stored

    val smartDsl = repeating.pattern
    // A failing or blank description lookup gives "", and the description then falls back to the
    // DSL text itself.
    val plainSteps =
        smartDsl.takeIf { it.isNotBlank() }
            ?.runCatching(ruleToNl)
            ?.getOrElse { "" }
            .orEmpty()

    val state =
        RepeatSheetState(
            mode = RepeatMode.SMART,
            smartDsl = smartDsl,
            smartInput = plainSteps.ifBlank { smartDsl },
            smartText = plainSteps.takeIf { it.isNotBlank() }?.split("\n").orEmpty(),
            manualDsl = repeating.manual,
        ).withManualRows(repeating.pattern, ruleToNl)

    // The seed pairs the rows' recomposed pattern with the stored pattern (end stripped), so
    // unchanged rows can later reuse the stored spelling.
    return (ruleEnd?.second?.invoke(state) ?: state)
        .copy(manualSeed = ManualSeed(state.manualRowsPattern(), repeating.pattern))
}

/**
 * Pre-seeds the manual-rows scratchpad from a rule's DSL so a stored rule opens as editable pattern rows.
 * Leaves the state untouched when the pattern has no clauses.
 */
private fun RepeatSheetState.withManualRows(
    pattern: String,
    ruleToNl: (String) -> String,
): RepeatSheetState {
    val rows = manualRowsFor(pattern, ruleToNl) ?: return this
    return copy(patterns = rows.patterns, exceptions = rows.exceptions, limitMonths = rows.limitMonths)
}

/**
 * Splits a DSL into manual rows, each with a human description from the rules-to-NL lookup, plus the
 * months selected by a single `LIMIT(…)` clause.
 *
 * @param knownCategories category names the category composer recognises.
 */
internal fun manualRowsFor(
    pattern: String,
    ruleToNl: (String) -> String,
    knownCategories: Collection<String> = emptyList(),
): ManualRows? {
    val clauses = pattern.splitTopLevel()

    if (clauses.isEmpty()) return null

    // Only a lone, fully parsed LIMIT becomes selected months. Two LIMIT clauses, or an unparsable
    // one, stay in the loop and show up as exception rows.
    val limit = clauses.singleOrNull { it.startsWith("LIMIT(") }?.limitMonthIndices()

    val inLoopClauses = if (limit != null) clauses.filterNot { it.startsWith("LIMIT(") } else clauses

    val exceptions = inLoopClauses.filter { it.startsWith("!") || it.startsWith("LIMIT(") }

    val patterns = inLoopClauses.filterNot { it.startsWith("!") || it.startsWith("LIMIT(") }

    // The clause's description as one comma-separated line, or the clause itself when there is none.
    fun words(clause: String): String =
        runCatching { ruleToNl(clause) }.getOrElse { "" }
            .lines()
            .filter { it.isNotBlank() }
            .joinToString(", ")
            .ifBlank { clause }

    return ManualRows(
        patterns = patterns.map { c -> Pattern(c, words(c), composerTypeFor(c, knownCategories)) },
        exceptions = exceptions.map { c -> Exception(c, words(c), composerTypeFor(c, knownCategories)) },
        limitMonths = limit ?: emptyList(),
    )
}

/** Installs [rows] into the scratchpad and seeds it with the original [pattern] they came from. */
internal fun RepeatSheetState.withManualRowsFrom(
    rows: ManualRows,
    pattern: String,
): RepeatSheetState =
    copy(patterns = rows.patterns, exceptions = rows.exceptions, limitMonths = rows.limitMonths)
        .let { with -> with.copy(manualSeed = ManualSeed(with.manualRowsPattern(), pattern)) }

/** Month indices (0–11) named by a `LIMIT(Jan.Dec.…)` clause, or null if any name doesn't parse. */
private fun String.limitMonthIndices(): List<Int>? {
    val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // For example "LIMIT(Jan.Mar)" gives [0, 2]. The return inside map leaves the whole function,
    // so one unknown name, or an empty "LIMIT()", gives null.
    return removePrefix("LIMIT(").removeSuffix(")")
        .split(".")
        .map { month -> months.indexOf(month.trim()).takeIf { it >= 0 } ?: return null }
}

/** Which manual-row composer should reopen for a stored clause. */
private fun composerTypeFor(clause: String, knownCategories: Collection<String>): ComposerType = when {
    // The first match wins, so order matters. Month-day and year-date parsers see the clause
    // without its leading "!", while the later parsers get it as stored.
    parseMonthdayComposerState(clause.removePrefix("!")) != null -> ComposerType.MONTHDAY
    parseYeardateComposerState(clause.removePrefix("!")) != null -> ComposerType.YEARDATE
    parseWeekdaysComposerState(clause) != null -> ComposerType.WEEKDAYS
    parseCategoryComposerState(clause, knownCategories) != null -> ComposerType.CATEGORY
    else -> ComposerType.CYCLE
}

/**
 * Seeds the sheet's Ends section from the saved [ends]: a saved count or end date wins, else an end carried
 * in the rule keeps its mode, else the sheet falls back to never.
 */
internal fun RepeatSheetState.seededFrom(ends: RepeatEnds?): RepeatSheetState =
    copy(
        endsMode =
            when {
                // A saved count takes precedence over a saved end date.
                ends?.occurrenceLimit != null -> EndsMode.AFTER_COUNT
                ends?.endDate != null -> EndsMode.ON_DATE
                // endsInRule means the mode came from the rule's own ENDS_AFTER, so it is kept.
                endsInRule -> endsMode
                else -> EndsMode.NEVER
            },
        endsDate = ends?.endDate,
        endsCount = ends?.occurrenceLimit ?: endsCount.takeIf { endsInRule } ?: 10,
    )

/**
 * Commits whatever draft rows the user is mid-editing, then derives the final result from the committed
 * state.
 */
internal fun RepeatSheetState.result(
    fallbackStartDate: LocalDate,
    supportsEnds: Boolean,
): RepeatSheetResult = withDraftCommitted().resultAsIs(fallbackStartDate, supportsEnds)

/**
 * Derives the final [RepeatSheetResult] from the state as-is, without committing drafts.
 */
private fun RepeatSheetState.resultAsIs(
    fallbackStartDate: LocalDate,
    supportsEnds: Boolean,
): RepeatSheetResult =
    RepeatSheetResult(
        dsl = compiledDsl(),
        startDate = startDate ?: fallbackStartDate,
        ends =
            if (!supportsEnds) {
                null
            } else {
                RepeatEnds(
                    endDate = endsDate.takeIf { endsMode == EndsMode.ON_DATE },
                    // A count already folded into the rule's own ENDS_AFTER isn't saved as a separate limit.
                    occurrenceLimit = endsCount.takeIf { endsMode == EndsMode.AFTER_COUNT && !countsInRule() },
                )
            },
    )

/**
 * Whether the chosen count lives in the rule (a sub-daily rule's `ENDS_AFTER`) rather than as a separate
 * saved limit.
 */
private fun RepeatSheetState.countsInRule() =
    endsMode == EndsMode.AFTER_COUNT &&
        SubDailyRule.appearsIn(rawDslOverride ?: patternAsComposed())

/**
 * The full rule the sheet produces: the modernised raw override, or else the composed pattern, joined with
 * the manual dates.
 */
internal fun RepeatSheetState.compiledDsl(): String {
    // A raw override bypasses composition; only a count that lives in the rule is folded into it.
    val composed = rawDslOverride?.let(RuleSpelling::modernise)
        ?.let { if (countsInRule()) withGroupBound(it, EndsAfter.clause(endsCount)) else it }
        ?: composedPattern()

    return ManualDates.join(composed, manualDsl)
}

/**
 * Compose the repeat rule out of the current [RepeatSheetState], with the chosen rule end folded in.
 */
internal fun RepeatSheetState.composedPattern(): String =
    withRuleEnd(patternAsComposed())

/**
 * The raw pattern the mode composes (no rule end). In Manual mode the seeded pattern is reused while the
 * rows still match it.
 */
private fun RepeatSheetState.patternAsComposed(): String =
    when (mode) {
        RepeatMode.SMART -> smartDsl
        // Reusing the seeded pattern while the rows still match means a stored rule saved without
        // edits keeps its original spelling instead of the recomposed one.
        RepeatMode.MANUAL -> manualSeed?.takeIf { it.rows == manualRowsPattern() }?.pattern
            ?: manualRowsPattern()
    }

/**
 * Folds the chosen rule end into [pattern]: a duration always, a count only for sub-daily rules.
 */
private fun RepeatSheetState.withRuleEnd(pattern: String): String =
    when {
        // A duration end is always folded in, as "ENDS_AFTER(P" + amount + unit + ")".
        endsMode == EndsMode.FOR ->
            withGroupBound(pattern, "ENDS_AFTER(P$endsForAmount$endsForUnit)")

        endsMode == EndsMode.AFTER_COUNT && SubDailyRule.appearsIn(pattern) ->
            withGroupBound(pattern, EndsAfter.clause(endsCount))

        else -> pattern
    }

/**
 * Builds the Manual-mode pattern from the scratchpad: pattern rows, then exception rows, then the selected
 * months as a `LIMIT(…)` clause.
 */
internal fun RepeatSheetState.manualRowsPattern(): String {
    val clauses = patterns.map(Pattern::dsl) + exceptions.map(Exception::dsl)

    if (limitMonths.isEmpty()) return clauses.joinToString(", ")

    // limitMonths must hold indices 0–11; anything else fails the lookup. For example [0, 2]
    // appends "LIMIT(Jan.Mar)".
    val months = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    val limit = "LIMIT(" + limitMonths.joinToString(".") { months[it] } + ")"

    return (clauses + limit).joinToString(", ")
}

/**
 * Folds [bound] into the rule. Grouped clauses take it inside their group, replacing any existing
 * `ENDS_AFTER`; other repeating clauses are wrapped in a group, while exclusions, `LIMIT(…)` and single
 * dates stay as they are.
 */
internal fun withGroupBound(
    pattern: String,
    bound: String,
): String {
    val clauses = pattern.splitTopLevel().takeIf { it.isNotEmpty() } ?: return pattern

    // With no groups, every clause, exclusions included, is wrapped in one group with the bound.
    // For example "A, !B" becomes "{A, !B, bound}".
    if (clauses.none(GroupedRule::matches)) return withGroupBoundInto(bound, clauses)

    return clauses.joinToString(", ") { clause ->
        if (GroupedRule.matches(clause)) {
            withGroupBoundInto(bound, clause.removePrefix("{").removeSuffix("}").splitTopLevel())
        } else if (clause.startsWith("!") || clause.startsWith("LIMIT(") || SingleDateRule.matches(clause)) {
            clause
        } else {
            withGroupBoundInto(bound, listOf(clause))
        }
    }
}

private fun withGroupBoundInto(
    bound: String,
    group: List<String>,
): String {
    // Any existing ENDS_AFTER is dropped, so the group carries exactly one end.
    val unbounded = group.filterNot(EndsAfter::matches)

    return "{" + (unbounded + bound).joinToString(", ") + "}"
}

/**
 * Splits the `ENDS_AFTER` off a single grouped rule, returning the remaining pattern and how the sheet
 * shows that end.
 */
internal fun ruleEndOf(pattern: String): Pair<String, (RepeatSheetState) -> RepeatSheetState>? {
    // Only a pattern that is exactly one group is split. Anything else keeps its end inside the
    // rule.
    val group =
        pattern.splitTopLevel().singleOrNull()?.takeIf(GroupedRule::matches) ?: return null
    val inner = group.removePrefix("{").removeSuffix("}").splitTopLevel()
    val end = inner.singleOrNull(EndsAfter::matches) ?: return null
    val unbounded = inner - end

    // A group that carries other bounds is left whole, because the sheet can show only this one
    // end.
    if (unbounded.any(GroupBounds::isBound)) return null

    val duration = EndsAfter.parseDuration(end)
    // A count is recognised only in sub-daily rules, matching where withRuleEnd folds it in.
    val count = EndsAfter.parse(end)?.takeIf { SubDailyRule.appearsIn(pattern) }

    if (duration == null && count == null) return null

    val stripped =
        if (unbounded.size == 1 && !unbounded.single().startsWith("!")) {
            unbounded.single()
        } else {
            "{${unbounded.joinToString(", ")}}"
        }

    return stripped to { state ->
        when {
            duration != null ->
                state.copy(
                    endsMode = EndsMode.FOR,
                    endsForAmount = duration.amount,
                    endsForUnit = duration.unit.name,
                    endsInRule = true,
                )

            else ->
                state.copy(
                    endsMode = EndsMode.AFTER_COUNT,
                    endsCount = count!!,
                    endsInRule = true,
                )
        }
    }
}
