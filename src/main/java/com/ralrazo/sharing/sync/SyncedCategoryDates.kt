package com.ralrazo.sharing.sync

import com.ralrazo.categories.SelectorDates
import com.ralrazo.data.CategoryDateCatalogue
import com.ralrazo.data.CoreRuleOccurrenceExpander
import com.ralrazo.data.SelectorSeriesSource
import com.ralrazo.models.EventSeries
import com.ralrazo.models.SharingMember
import com.ralrazo.sharing.sync.models.SharedField
import com.example.cal.CategoryDateProvider
import com.example.cal.SelectorRef
import com.example.cal.rules.CategoryRule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateRange

/**
 * The production [CategoryDateProvider]: picker highlights read **materialised**
 * dates from synced records, and self-contained selectors resolve live against
 * the locally visible series via [allSeries].
 *
 * Composition, not inheritance: owner-scoped live resolution delegates to
 * [SelectorDates]; materialised lookups serve from the synced snapshot.
 */
class SyncedCategoryDates(
    private val events: () -> List<EventSeries>,
    members: () -> List<SharingMember> = { emptyList() },
) : CategoryDateProvider, CategoryDateCatalogue, SelectorSeriesSource {

    // Built once from the same lambdas rather than a copied list.
    private val selectors = SelectorDates(events, members)

    /** Every visible series, by reference — feeds the picker's inline-cue resolution. */
    override fun allSeries(): List<EventSeries> = events()

    // The two materialised-record sources (device-seeded mocks, then decoded
    // records) are independent snapshots; records win over seeds. byCategory is
    // the derived union the provider interface reads — vending it as the
    // catalogue keeps a single source of truth and lets the picker iterate it once.
    private var seeded: Map<String, Map<String, List<LocalDate>>> = emptyMap()
    private var fromRecords: Map<String, Map<String, List<LocalDate>>> = emptyMap()
    private var byCategory: Map<String, Map<String, List<LocalDate>>> = emptyMap()

    private fun rebuild() {
        // Per feed, map `+` lets a record's member entry replace the seeded one. For example,
        // seeded {m1:[d1]} plus records {m1:[d2], m2:[d3]} gives {m1:[d2], m2:[d3]}.
        byCategory = (seeded.keys + fromRecords.keys).associateWith { feed ->
            (seeded[feed].orEmpty() + fromRecords[feed].orEmpty())
        }
    }

    /** Seed device-local materialised feeds (mocks) — applied only if changed. */
    fun seed(dates: Map<String, Map<String, List<LocalDate>>>): Boolean {
        // Compared before assigning, so `changed` reflects the previous seed.
        val changed = dates != seeded
        seeded = dates
        if (changed) rebuild()
        return changed
    }

    // Callers get the current snapshot. `rebuild` assigns a new map rather than mutating this one,
    // so a held reference is not altered by later seeds or refreshes.
    override fun allCategoryDates(): Map<String, Map<String, List<LocalDate>>> = byCategory

    /** Rebuild materialised feeds from synced records — applied only if changed. */
    fun refresh(state: SyncState): Boolean {
        val next = mutableMapOf<String, MutableMap<String, List<LocalDate>>>()
        for (record in state.baseRecords()) {
            val dates = record.dates(SharedField.FEED_DATES) ?: continue
            val rule = record.text(SharedField.DSL_RULE)?.trim() ?: continue
            val m = CategoryRule.REGEX.matchEntire(rule) ?: continue
            val (category, member) = m.destructured
            if (member.isEmpty()) continue // ungrouped tag — not member-scoped
            // A later record with the same category and member overwrites an earlier one. Dates
            // that fail to parse are dropped without failing the record.
            next.getOrPut(category) { mutableMapOf() }[member] =
                dates.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
        }
        // Map equality is structural, so an unchanged sync returns false and skips the rebuild.
        val changed = next != fromRecords
        fromRecords = next
        if (changed) rebuild()
        return changed
    }

    // MARK: - CategoryDateProvider (picker contract)

    override fun getDatesForCategory(category: String): List<LocalDate> =
        byCategory[category]?.values?.flatten()?.distinct()?.sorted() ?: emptyList()

    // Returned as stored: unsorted and not deduplicated, unlike `getDatesForCategory`.
    override fun getDatesForMember(category: String, member: String): List<LocalDate> =
        byCategory[category]?.get(member) ?: emptyList()

    fun getDatesForFeed(feed: String): List<LocalDate> = getDatesForCategory(feed)

    // MARK: - Self-contained selectors (live; unscoped via the core expander,
    // owner-scoped delegated to SelectorDates)

    fun getDatesForTag(tag: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        CoreRuleOccurrenceExpander.datesFor(SelectorRef(SelectorRef.Kind.TAG, tag), this, windowStart, windowEnd)

    fun getDatesForTag(
        tag: String,
        owner: String,
        windowStart: LocalDate,
        windowEnd: LocalDate,
    ): List<LocalDate> = selectors.tag(tag, owner, windowStart, windowEnd)

    // Unscoped lookups pass `this` as the series source, so the expander resolves against
    // `allSeries()`.
    fun getDatesForEvent(event: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        CoreRuleOccurrenceExpander.datesFor(SelectorRef(SelectorRef.Kind.EVENT, event), this, windowStart, windowEnd)

    fun getDatesForEvent(
        event: String,
        owner: String,
        windowStart: LocalDate,
        windowEnd: LocalDate,
    ): List<LocalDate> = selectors.event(event, owner, windowStart, windowEnd)

    // MARK: - Multi-day expansion (live, via the core expander)

    fun getSpansForTag(tag: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> =
        CoreRuleOccurrenceExpander.spansFor(SelectorRef(SelectorRef.Kind.TAG, tag), this, windowStart, windowEnd)

    fun getSpansForEvent(event: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDateRange> =
        CoreRuleOccurrenceExpander.spansFor(SelectorRef(SelectorRef.Kind.EVENT, event), this, windowStart, windowEnd)

    // Busy dates for a member, resolved live by SelectorDates.
    fun getDatesForBusy(owner: String, windowStart: LocalDate, windowEnd: LocalDate): List<LocalDate> =
        selectors.busy(owner, windowStart, windowEnd)
}
