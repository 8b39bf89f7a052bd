/*
 * Implements EventWriter by delegating to EventRepository, adding the bookkeeping that links
 * variants and continuations to other series. New series are created with addEvent as variants,
 * changed in memory (relation, parentId) and then written back with updateEvent keyed by their
 * start date. Lookups use findRawEvents or a full scan of getAllRawEvents.
 */
package com.ralrazo.data

import com.ralrazo.models.EventRelation
import com.ralrazo.models.EventSeries
import kotlinx.datetime.LocalDate

class RepositoryEventWriter(private val repository: EventRepository) : EventWriter {

  override fun findSeries(id: String): EventSeries? =
    repository.findRawEvents(setOf(id)).firstOrNull()

  override fun updateSeries(id: String, updated: EventSeries) {
    // Серия ищется по сохранённой дате начала: в updated startDate мог измениться.
    val oldDate = findSeries(id)?.startDate ?: updated.startDate
    repository.updateEvent(oldDate, id, updated)
  }

  /**
   * If the base is not found, the variant is still saved with its relation but is registered with
   * no base.
   */
  override fun addVariant(request: CreateEventRequest, baseEventId: String, relation: EventRelation): EventSeries {
    val variant = repository.addEvent(request.copy(isVariant = true))
    variant.relation = relation
    // Вариант регистрируется у базового события, если оно найдено.
    findSeries(baseEventId)?.let {
      it.addVariantEvent(variant)
      repository.updateEvent(it.startDate, baseEventId, it)
    }
    // Writes back the relation assigned after addEvent had already stored the variant.
    repository.updateEvent(variant.startDate, variant.id, variant)
    return variant
  }

  override fun addContinuation(request: CreateEventRequest, previousSegmentId: String): EventSeries {
    // Продолжение — отдельная серия, связанная с предыдущим сегментом через parentId.
    val next = repository.addEvent(request.copy(isVariant = true))
    next.relation = EventRelation.Continuation
    next.parentId = previousSegmentId
    repository.updateEvent(next.startDate, next.id, next)
    return next
  }

  /**
   * Full scan that returns only direct continuations of rootId, not continuations of those
   * continuations.
   */
  override fun findContinuationsOf(rootId: String): List<EventSeries> =
    repository.getAllRawEvents().filter {
      it.relation == EventRelation.Continuation && it.parentId == rootId
    }

  override fun deleteSeries(id: String, on: LocalDate) =
    repository.deleteEvent(on, id)

  override fun promoteVariantsToStandalone(baseEventId: String) =
    repository.promoteVariantsToStandalone(baseEventId)

  override fun reparentVariant(variantId: String, fromBaseId: String, toBaseId: String) =
    repository.reparentVariant(variantId, fromBaseId, toBaseId)

  override fun promoteVariantToStandalone(variantId: String, baseEventId: String) =
    repository.promoteVariantToStandalone(variantId, baseEventId)
}
