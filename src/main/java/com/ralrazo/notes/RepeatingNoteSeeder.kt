package com.ralrazo.notes

import com.ralrazo.models.EventSeries

/**
 * Seeds a "repeating notes" master into every forward occurrence of the event that the
 * repeating note belongs to.
 *
 * Each copy is rendered on its own, so it carries that occurrence's values. It returns
 * nothing.
 */
class RepeatingNoteSeeder(
    private val store: EventNotesStore,
    private val renderer: TemplateRenderer,
) {
    /**
     * Copies [masterBody] — the markdown of the event's "repeating notes" master, filed as
     * [title] — into every forward occurrence of [event].
     *
     * Each copy is first rendered with the template system, against *that occurrence's own*
     * start and variant, then stored via [EventNotesStore.seedNoteIntoOccurrence].
     */
    fun seedForward(event: EventSeries, title: String, masterBody: String) {
        // Unlike the window sweep, a render or store failure here propagates and stops the
        // remaining occurrences.
        for (occurrence in store.listForwardOccurrences(event.notesEvent())) {
            val context = buildNoteContext(
                event,
                occurrence.start,
                occurrence.variantName,
                null,
                title,
            )
            // The variant name is part of each context, so copies can differ per occurrence.
            store.seedNoteIntoOccurrence(
                event = event.notesEvent(),
                title = title,
                content = renderer.render(masterBody, context),
                occurrence = occurrence,
            )
        }
    }
}
