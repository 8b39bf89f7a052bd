package com.ralrazo

import com.ralrazo.data.CreateEventRequest
import com.ralrazo.data.EventRepository
import com.ralrazo.data.RuleLoop
import com.ralrazo.data.asCreateEventRequest
import com.ralrazo.drafts.DraftBook
import com.ralrazo.drafts.DraftKeeper
import com.ralrazo.helper.Uuid
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import com.ralrazo.models.EventAlert
import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTasks
import com.ralrazo.models.emptyAlertSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

class CalendarState(
    val repository: EventRepository,
    private val scope: CoroutineScope,
    private val draftBook: DraftBook,
    private val draftKeeper: DraftKeeper,
) {
    // ==================================================================
    // Event modifications
    // ==================================================================

    /**
     * Copies [inner] as a new inner event of [outerId]. The copy gets a fresh id, and its alerts,
     * links and phone numbers get fresh ids too; the inner anchor and its offsets are carried over
     * from [inner]. Does nothing more once the stored copy cannot be found.
     */
    private fun copyInnerEvent(inner: EventSeries, outerId: String) {
        val request = asCreateEventRequest(inner)
        val alerts = emptyAlertSet().apply { inner.alerts.forEach { add(it.withNewId()) } }
        val copy =
            repository.addEvent(
                request.copy(
                    id = Uuid.generate(),
                    alarmNotifications = alerts,
                    draft = true,
                    links = inner.links.map { it.copy(id = Uuid.generate()) },
                    phoneNumbers = inner.phoneNumbers.map { it.copy(id = Uuid.generate()) },
                ),
            )
        // The link is written before the lookup. If the lookup fails, the copy stays linked to
        // outerId but has none of the source's anchor values.
        repository.insertInnerEventLink(outerId, copy.id)
        val linked = findRawEvent(copy.id) ?: return
        // Restore the source's attachment on the stored copy.
        val timed =
            linked.copy(
                innerAnchor = inner.innerAnchor,
                innerAnchorOffsetDays = inner.innerAnchorOffsetDays,
                innerAnchorOffsetMinutes = inner.innerAnchorOffsetMinutes,
            )
        // The update is keyed by both start date and id, so the re-read copy is passed in full.
        repository.updateEvent(timed.startDate, timed.id, timed)
    }

    /** Remakes this alert with a fresh id, so a copy's alarms never match the source's. */
    private fun EventAlert.withNewId(): EventAlert =
        EventAlert(
            id = Uuid.generate(),
            title = title,
            type = type,
            time = time,
            triggerType = triggerType,
            timeOffsetMinutes = timeOffsetMinutes,
            action = action,
            displayStyle = displayStyle,
            rings = rings,
            enabled = enabled,
        )

    /**
     * Gives [continuation] its own task list, copying the tasks of [base] that were not inherited
     * and have no occurrence or one on or after [splitDate], together with [base]'s own task groups.
     * Copies get fresh ids, and group links are remapped to the copied groups.
     */
    private fun giveTasks(
        base: EventSeries,
        continuation: EventSeries,
        splitDate: LocalDate,
    ) {
        // A task is kept only when it is the base's own and is either undated or dated on or after
        // splitDate. An inherited task is always dropped, and so is an own task whose occurrence
        // falls before the split.
        val ownTasks = base.tasks.tasks.filter { !it.isInherited && (it.occurrence?.let { occurrence -> occurrence.date >= splitDate } ?: true) }
        // With nothing to copy, no coroutine is launched and the continuation's task list is left
        // untouched.
        if (ownTasks.isEmpty()) return
        // Only the base's own groups are copied. A kept task whose group was inherited finds no
        // entry here, so its copy ends up with a null groupId.
        val groupIdMap = base.tasks.groups.filter { it.inheritedFrom == null }.associate { it.id to it.copy(id = Uuid.generate()) }
        val copied = EventTasks(
            tasks = ownTasks.map { it.copy(id = Uuid.generate(), groupId = it.groupId?.let(groupIdMap::get)?.id) },
            groups = groupIdMap.values.toList(),
            completesItem = base.tasks.completesItem,
        )
        // Stores the copied tasks on the continuation, then re-arms alerts and reloads the events.
        scope.launch {
            // This runs later on scope, so giveTasks returns before the tasks are stored. Alerts
            // are re-armed and events reloaded only after the replacement, in that order.
            repository.replaceTasks(continuation.id, copied)
            repository.rearmAlerts()
            refreshEvents()
        }
    }

    /**
     * Saves [request] as a continuation segment that follows [previousSegmentId] in the split
     * chain and returns the stored segment.
     */
    private fun addContinuationEvent(
        request: CreateEventRequest,
        previousSegmentId: String,
    ): EventSeries {
        val continuation =
            repository.addEvent(
                request.copy(
                    draft = true,
                ),
            )
        // The relation and parent are set on the returned object itself and only persist through
        // the update that follows.
        continuation.relation = EventRelation.Continuation
        continuation.parentId = previousSegmentId
        repository.updateEvent(continuation.startDate, continuation.id, continuation)
        refreshEvents()
        return continuation
    }

    /**
     * Saves [request] as a new event related to the saved [baseEventId] by [relation] and links it
     * to the base. The new event takes the base's tags when it has none of its own, and keeps the
     * alerts of [request].
     */
    fun addEventAsVariant(
        request: CreateEventRequest,
        baseEventId: String,
        relation: EventRelation = EventRelation.Variant,
    ): EventSeries {
        val variant =
            repository.addEvent(
                request.copy(
                    alarmNotifications = emptyAlertSet(),
                    draft = true,
                ),
            )
        variant.relation = relation
        linkVariant(baseEventId, variant)
        // The variant's own tags win. If it has none and the base cannot be found, it stays with
        // an empty tag list.
        val tags = variant.tags.ifEmpty { findRawEvent(baseEventId)?.tags ?: emptyList() }
        val stamped =
            variant.copy(
                tags = tags,
                alerts = request.alarmNotifications,
            )
        repository.updateEvent(stamped.startDate, stamped.id, stamped)
        refreshEvents()
        return stamped
    }

    /** Saves [request] as an inner event linked below the saved [outerEventId]. */
    fun addEventAsInnerEvent(
        request: CreateEventRequest,
        outerEventId: String,
    ) {
        val inner =
            repository.addEvent(
                request.copy(
                    draft = true,
                ),
            )
        Logger.debug(
            LogTags.INNER_EVENT,
            "Created inner event ${inner.id} for outer event $outerEventId",
            eventId = inner.id,
        )
        repository.insertInnerEventLink(outerEventId, inner.id)
        refreshEvents()
    }

    /**
     * Saves [request] as an inner event linked below the saved [outerEventId]. When both
     * [timingAnchor] and [timingOffsetMinutes] are supplied, the timing is stored and, if it maps
     * to a relative anchor, the event is anchored inside its outer event with that offset.
     */
    fun addEventAsInnerEventWithTiming(
        request: CreateEventRequest,
        outerEventId: String,
        timingAnchor: String?,
        timingOffsetMinutes: Int?,
    ) {
        val inner =
            repository.addEvent(
                request.copy(
                    draft = true,
                ),
            )
        // Timing is stored only when both parts are present. A lone anchor or a lone offset is
        // ignored.
        if (timingAnchor != null && timingOffsetMinutes != null) {
            repository.insertInnerEventTiming(inner.id, timingAnchor, timingOffsetMinutes)
        }
        repository.insertInnerEventLink(outerEventId, inner.id)
        // Anchor the stored event to its outer event with the resolved offset.
        val pill = relativeAnchorOf(timingAnchor, timingOffsetMinutes, inner.duration.toTotalMinutes())
        // With no relative anchor, the event keeps the relation and parent it was stored with and
        // is not anchored.
        if (pill != null) {
            val (anchorRef, offset) = pill
            // If the stored event cannot be re-read, the in-memory result of addEvent is used
            // instead.
            val fresh = findRawEvent(inner.id) ?: inner
            val anchored =
                fresh.copy(
                    relation = EventRelation.InnerEvent,
                    parentId = outerEventId,
                    innerAnchor = anchorRef,
                    innerAnchorOffsetMinutes = offset,
                )
            repository.updateEvent(anchored.startDate, anchored.id, anchored)
        }
        refreshEvents()
    }

    /**
     * Reloads the pending draft parent from storage when it is the event [parentId], and returns it;
     * returns null when the pending draft parent is another event or there is none.
     */
    fun refreshPendingDraftParent(parentId: String): EventSeries? {
        // When another event is pending, pendingDraftParent is left as it is.
        val draftParent = pendingDraftParent?.takeIf { it.id == parentId } ?: return null
        // If storage no longer has the event, the earlier copy is kept as the pending parent.
        val refreshedParent = findRawEvent(parentId) ?: draftParent
        pendingDraftParent = refreshedParent
        return refreshedParent
    }

    fun clearPendingChild() {
        // This must run before pendingDraftParent is cleared below, because it reads that value to
        // find the draft to delete.
        discardUnfinishedDraftParent()
        dropUnsavedDayVariants()
        pendingChildRelation = null
        pendingParentEventId = null
        pendingParentDslRule = null
        pendingParentEvent = null
        pendingDraftParent = null
    }

    /** Deletes the pending draft parent if it is still a stored draft that no draft owns. */
    private fun discardUnfinishedDraftParent() {
        val abandoned = pendingDraftParent ?: return
        // The field is cleared before any check, so it is null even when the event is kept.
        pendingDraftParent = null
        val stored = findRawEvent(abandoned.id) ?: return
        // A parent that has already been saved as a non-draft is never deleted here.
        if (!stored.draft) return
        if (draftBook.ownsDraftParent(stored.id)) return
        deleteEvent(stored.startDate, stored.id)
    }

    // ==================================================================
    // Navigation
    // ==================================================================

    fun navigateTo(tab: Tab) {
        // Pending child state, and any abandoned draft parent, is dropped on every navigation.
        clearPendingChild()
        if (currentTab == Tab.NewEvent || currentTab == Tab.NewEventGroup) {
            draftKeeper.leave()
            if (currentTab == Tab.NewEventGroup) {
                eventGroupWizard = null
            }
            // When leaving an editor, the alerts screen is opened with returnTab, and currentTab
            // is not changed.
            if (tab == Tab.DefaultAlerts) {
                openDefaultAlerts(returnTab)
                return
            }
        }
        if (tab == Tab.DefaultAlerts) {
            openDefaultAlerts()
            return
        }
        currentTab = tab
    }

    /**
     * Expands [dslRule] from [startDate] for a preview. The window runs two years past
     * [startDate], or to [minWindowEnd] when that is later.
     */
    fun expandRuleForPreview(
        dslRule: String,
        startDate: LocalDate,
        endDate: LocalDate?,
        minWindowEnd: LocalDate? = null,
        of: EventSeries? = null,
    ): List<LocalDate> {
        val defaultEnd = startDate.plus(DatePeriod(years = 2))
        // For example, a minWindowEnd three years after startDate extends the window to three
        // years, while an earlier one leaves it at two.
        val windowEnd = if (minWindowEnd != null) maxOf(defaultEnd, minWindowEnd) else defaultEnd
        return repository.expandRuleForPreview(dslRule, startDate, endDate, windowEnd, of)
    }

    // ==================================================================
    // Rule NL ↔ DSL conversion
    // ==================================================================

    /** Renders a stored rule as natural language, relative to [startDate]. */
    fun ruleToNL(
        dslRule: String,
        startDate: LocalDate,
    ): String = repository.ruleToNL(dslRule, startDate)

    /** Compiles user NL into DSL source. */
    fun ruleFromNL(nl: String): String = repository.parseNlRule(nl)

    /** True when [dslRule] is a valid rule. */
    fun isValidDslRule(dslRule: String): Boolean = repository.isValidDslRule(dslRule)

    /** The rule loop that [changed] would complete among the saved events, if any. */
    fun ruleLoopThrough(changed: EventSeries): RuleLoop? = repository.ruleLoopThrough(changed)

    /** The rule loop that the [changed] events would complete, taking [unsaved] events into account, if any. */
    fun ruleLoopThrough(
        changed: List<EventSeries>,
        unsaved: List<EventSeries> = emptyList(),
    ): RuleLoop? = repository.ruleLoopThrough(changed, unsaved)

    /** The rule loop that [series] already stands in, if any. */
    fun standingRuleLoop(series: EventSeries): RuleLoop? = repository.standingRuleLoop(series)
}
