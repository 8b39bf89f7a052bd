package com.ralrazo.ui.sheets.repeat

/**
 * 下一条规则的人话描述。
 */
internal suspend fun nextRulePlain(onRuleToNl: (String) -> String, nextDsl: String): String = onRuleToNl(nextDsl)
