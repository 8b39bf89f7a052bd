package com.ralrazo.data

import com.ralrazo.ui.sheets.repeat.categoryDisplayName
import com.example.cal.CategoryDateProvider
import com.example.cal.RuleClock
import com.example.cal.RuleFactory
import com.example.cal.rules.CategoryRule
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.LocalDate

/**
 * Natural-language rendering of a DSL rule. Each top-level clause, split out
 * of the full rule by [splitTopLevel], is rendered on its own line with the
 * engine's ruleToNL.
 */

/**
 * Renders a full rule, one line per top-level clause. Returns "" for a blank
 * rule and falls back to the raw rule if no clause could be rendered.
 */
fun describeRule(dslRule: String, startDate: LocalDate, provider: CategoryDateProvider = CoreRuleOccurrenceExpander.categoryDateProvider): String {
    if (dslRule.isBlank()) return ""
    // Clauses that fail to render are dropped, so one bad clause doesn't blank the whole
    // description.
    val lines = splitTopLevel(dslRule).mapNotNull { describePart(it, startDate, provider) }
    // If every clause failed, the raw rule is shown instead of nothing.
    return lines.takeIf { it.isNotEmpty() }?.joinToString("\n") ?: dslRule
}

/**
 * Renders one DSL fragment, or null if rendering fails. Category rules are
 * the one family with a hand-worded summary here; bare categories read
 * "On Work". A leading "!" renders as "Excluding ...".
 */
private fun describePart(rule: String, startDate: LocalDate, provider: CategoryDateProvider): String? {
    val negated = rule.startsWith("!")
    // Only a leading "!" counts; the body is trimmed afterwards, so " !x" is not negated.
    val body = if (negated) rule.substring(1) else rule
    val nl = runCatching {
        val parsed = RuleFactory.getRuleForString(body.trim(), startDate, categoryDateProvider = provider, clock = RuleClock.DEFAULT)
        // runCatching is inline, so this return leaves describePart directly and skips the
        // capitalising and "Excluding" steps below.
        if (parsed is CategoryRule) return describeCategory(body.trim(), negated)
        // A null parse falls back to the fragment's own text.
        parsed?.ruleToNL() ?: body
    }.getOrNull() ?: return null
    if (!negated) return nl.replaceFirstChar { it.uppercase() }
    // Under "Excluding" a leading "on" would read awkwardly, so it is dropped.
    val stripped = nl.removePrefix("on ").removePrefix("On ")
    return "Excluding ${stripped.replaceFirstChar { it.lowercase() }}"
}

private fun describeCategory(rule: String, negated: Boolean): String {
    val match = CategoryRule.REGEX.matchEntire(rule)
    val category = categoryDisplayName(match?.groupValues?.get(1) ?: rule)
    // An empty second group means no role; with one, it reads e.g. "Manager from Work".
    val role = match?.groupValues?.get(2)?.ifEmpty { null }?.let(::categoryDisplayName)
    val names = role?.let { "$it from $category" } ?: category
    return when {
        negated -> "Excluding $names"
        role != null -> names
        else -> "On $names"
    }
}
