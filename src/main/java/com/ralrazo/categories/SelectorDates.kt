/*
 * Turns selector names into sorted, duplicate-free occurrence dates inside a date window. Each
 * query picks series by owner through seriesOf, narrows them by tag name or by title/slug match
 * using toSelectorName, then expandAndMerge expands and merges their occurrences. Events and
 * members are read fresh through the supplied functions on every call.
 */
package com.ralrazo.categories

import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.models.EventSeries
import com.ralrazo.models.SharingMember
import kotlinx.datetime.LocalDate

class SelectorDates(
    private val events: () -> List<EventSeries>,
    private val members: () -> List<SharingMember>,
) {
    fun tag(tag: String, owner: String?, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        expandAndMerge(seriesOf(owner).filter { s -> s.tags.any { toSelectorName(it.name) == tag } }, windowStart, windowEnd)

    fun event(event: String, owner: String?, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        expandAndMerge(seriesOf(owner).filter { isNamed(it, event) }, windowStart, windowEnd)

    fun busy(owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        expandAndMerge(seriesOf(owner), windowStart, windowEnd)

    /**
     * A null owner and the member flagged isSelf both select series with a null ownerId; an owner
     * name matching no member yields no series, so the query returns an empty list.
     */
    private fun seriesOf(owner: String?): List<EventSeries> {
        if (owner == null) return events().filter { it.ownerId == null }
        val member = members().firstOrNull { toSelectorName(it.displayName) == owner } ?: return emptyList()
        return if (member.isSelf) events().filter { it.ownerId == null }
        else events().filter { it.ownerId == member.memberId }
    }

    private fun isNamed(series: EventSeries, selector: String): Boolean =
        toSelectorName(series.title) == selector || (series.slug.isNotBlank() && toSelectorName(series.slug) == selector)

    private fun expandAndMerge(series: List<EventSeries>, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        series.flatMap { CoreRuleOccurrenceExpander.expand(it, windowStart, windowEnd) }.distinct().sorted()
}
