package com.ralrazo.data

import com.ralrazo.models.EventSeries
import com.ralrazo.models.withTime
import com.example.cal.CategoryDateProvider
import com.example.cal.RuleOutput
import com.example.cal.event.EventEngine
import com.example.cal.rules.utils.splitTopLevel
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus

/*
 * Повторы, отсчитываемые от отметки о выполнении: серия перезапускается с момента выполнения,
 * а не с исходной даты начала.
 */

// Ширина окна поиска следующих появлений, в днях.
private const val ANCHORED_SEARCH_DAYS = 31

/**
 * Дата следующего появления по правилу [dslRule] с якорем [anchor], начиная со дня после [after].
 * null — правило пустое, появлений нет или расчёт завершился ошибкой.
 */
fun nextAnchoredOccurrence(
  dslRule: String,
  anchor: LocalDate,
  after: LocalDate = anchor,
  categoryDateProvider: CategoryDateProvider = CoreRuleOccurrenceExpander.categoryDateProvider,
): LocalDate? =
  dslRule
    .splitTopLevel()
    .takeIf { it.isNotEmpty() }
    ?.let { rules ->
      runCatching {
          // A rule the engine rejects gives null instead of throwing. The search starts the day
          // after `after`, so an occurrence on `after` itself is never returned.
          EventEngine(
            "",
            rules,
            anchor,
            categoryDateProvider = categoryDateProvider,
          )
        }
        .mapCatching { it.nextOccurrence(after.plus(DatePeriod(days = 1))) }
        .getOrNull()
    }

/**
 * Появления [series], перезапущенной с момента выполнения [completedAt], в диапазоне [from, to]
 * строго после [completedAt]. Если курс исходной серии заканчивается, появления после его
 * последнего появления отбрасываются.
 */
fun anchoredTimesBetween(
  series: EventSeries,
  completedAt: LocalDateTime,
  from: LocalDate,
  to: LocalDate,
  timeZone: TimeZone = TimeZone.currentSystemDefault(),
): List<RuleOutput> {
  val anchor = RuleOutput(completedAt.date, completedAt.time)
  // Only the start date changes, becoming the completion date. withTime then applies the
  // completion time.
  val restartedSeries = series.copy(startDate = completedAt.date).withTime(completedAt.time)
  val restarted =
    CoreRuleOccurrenceExpander.expandOccurrences(restartedSeries, from, to, timeZone)
      .filter { it > anchor } // Сам якорь уже произошёл.
  // The course end comes from the original series, so a restart never extends a finished course
  // past its last original occurrence.
  val courseEnd = courseEnd(series, to, timeZone) ?: return restarted
  return restarted.filter { it <= courseEnd }
}

/**
 * Первое появление [series], перезапущенной с момента выполнения [completedAt], строго после
 * [after]; поиск идёт в окне до [ANCHORED_SEARCH_DAYS] дней от даты [after]. null — появлений нет.
 */
fun nextAnchoredTime(
  series: EventSeries,
  completedAt: LocalDateTime,
  after: LocalDateTime,
  timeZone: TimeZone = TimeZone.currentSystemDefault(),
): RuleOutput? {
  val afterAt = RuleOutput(after.date, after.time)
  // The expansion starts from after.date, not the next day, so later occurrences on that same day
  // are kept. Anything farther than 31 days away gives null.
  return anchoredTimesBetween(
      series,
      completedAt,
      after.date,
      after.date.plus(DatePeriod(days = ANCHORED_SEARCH_DAYS)),
      timeZone,
    )
    .firstOrNull { it > afterAt }
}

/**
 * Последнее появление [series] до [to] включительно, если после [to] серия больше не появляется;
 * null, если серия продолжается.
 */
private fun courseEnd(series: EventSeries, to: LocalDate, timeZone: TimeZone): RuleOutput? {
  // Серия ещё появляется в окне после to — конца курса нет.
  val hasMore =
    CoreRuleOccurrenceExpander.expandOccurrences(
        series,
        to.plus(DatePeriod(days = 1)),
        to.plus(DatePeriod(days = ANCHORED_SEARCH_DAYS)),
        timeZone,
      )
      .isNotEmpty()
  // Only 31 days past `to` are probed, so a series whose next occurrence is farther off counts as
  // ended.
  if (hasMore) return null
  // Без появлений до to границей служит дата начала серии.
  return CoreRuleOccurrenceExpander.expandOccurrences(series, series.startDate, to, timeZone)
    .lastOrNull() ?: RuleOutput(series.startDate)
}
