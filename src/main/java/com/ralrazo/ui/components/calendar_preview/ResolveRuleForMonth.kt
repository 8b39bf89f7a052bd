/*
 * A stateless singleton that exposes the top-level previewResolveRuleForMonth as a three-argument
 * function value.
 */
package com.ralrazo.ui.components.calendar_preview

import com.ralrazo.models.units.Month
import kotlinx.datetime.LocalDate

/**
 * Holds no receiver, so one shared instance can serve every caller and map a rule string, a date
 * and a month to a set of dates.
 */
internal object ResolveRuleForMonth : kotlin.Function3<kotlin.String, LocalDate, Month, kotlin.collections.Set<LocalDate>> {
  override fun invoke(
    rule: String,
    date: LocalDate,
    month: Month,
  ): Set<LocalDate> = previewResolveRuleForMonth(rule, date, month)
}
