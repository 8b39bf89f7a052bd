package com.ralrazo.data

import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

/**
 * Write operations on event series.
 */
interface EventWriter {
    /** Returns the series with [id], or null if it does not exist. */
    fun findSeries(id: String): EventSeries?

    /** Replaces the series with [id] by [updated]. */
    fun updateSeries(id: String, updated: EventSeries)

    /** Stores [request] as a variant of [baseEventId], related to it by [relation]. */
    fun addVariant(request: CreateEventRequest, baseEventId: String, relation: EventRelation): EventSeries

    /** Stores [request] as a continuation of [previousSegmentId]. */
    fun addContinuation(request: CreateEventRequest, previousSegmentId: String): EventSeries

    /** The continuations of [rootId]. */
    fun findContinuationsOf(rootId: String): List<EventSeries>

    /** Deletes the series [id] for the date [on]. */
    fun deleteSeries(id: String, on: LocalDate)

    /** Turns all variants of [baseEventId] into standalone series. */
    fun promoteVariantsToStandalone(baseEventId: String)

    /** Moves [variantId] from [fromBaseId] to [toBaseId]. */
    fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String)

    /** Detaches [variantId] from [baseEventId] as a standalone series. Does nothing by default. */
    fun promoteVariantToStandalone(variantId: String, baseEventId: String) {}
}
