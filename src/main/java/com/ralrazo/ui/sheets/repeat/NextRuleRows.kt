package com.ralrazo.ui.sheets.repeat

/**
 * 下一条规则对应的 ManualRows。
 */
internal suspend fun nextRuleRows(
    nextDsl: String,
    onRuleToNl: (String) -> String,
    availableCategories: List<String>,
): ManualRows? = manualRowsFor(nextDsl, onRuleToNl, availableCategories)
