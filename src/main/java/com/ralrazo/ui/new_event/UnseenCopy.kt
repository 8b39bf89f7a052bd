package com.ralrazo.ui.new_event

import com.ralrazo.data.UnseenReference
import com.ralrazo.models.EventSeries
import com.example.cal.SelectorRef

/**
 * Copy for a rule whose references only reach other people's events, named by
 * whose events the rule was actually looking at.
 */
internal object UnseenCopy {

    /** Heading for the unseen section, as a split pair. */
    fun title(refs: List<UnseenReference>): Pair<String, String> =
        "This Rule Can’t " to if (refs.size == 1) "See It" else "See Them"

    /**
     * The one-line eyebrow naming whose events the rule reached. With a single
     * reference it names the event or the tag it went through.
     */
    fun eyebrow(refs: List<UnseenReference>, names: Map<String, String>): String {
        // Owners come from every reference before the count is checked, so the plural heading
        // still names everyone reached.
        val owners = ownersOf(refs, names)
        val ref = refs.singleOrNull() ?: return "These Are $owners Events"
        // Assumes the single reference reached at least one event; first() throws on an empty
        // list.
        val reached = ref.theirs.first()
        // Exhaustive over the kinds, so a new kind of selector must get its own wording here.
        return when (ref.via.kind) {
            SelectorRef.Kind.EVENT -> "${reached.title} Is $owners Event"
            // Prefer the tag's name as seen on the reached event, else the selector's own.
            SelectorRef.Kind.TAG -> {
                val tag = RuleLoopCopy.tagThrough(ref.via, reached)?.name ?: ref.via.name
                "Only $owners Events Are Tagged $tag"
            }
        }
    }

    /** The why beneath the eyebrow: what reaching other people's events costs. */
    fun explainer(refs: List<UnseenReference>, describe: (UnseenReference) -> String): String {
        val ref = refs.singleOrNull()
            ?: return "Rules only read your own events, so these parts of the rule add nothing."
        return "Rules only read your own events, so “${describe(ref)}” adds nothing."
    }

    /** The last line of the unseen section. */
    fun hint(refs: List<UnseenReference>): String =
        "Save Anyway keeps the rule as written, and " +
            if (refs.size == 1) "this part adds no days." else "these parts add no days."

    /** The owner's name as a possessive, or "Someone Else’s" when it is unknown. */
    fun ownerOf(series: EventSeries, names: Map<String, String>): String =
        series.ownerId?.let(names::get)?.let { possessive(it) } ?: "Someone Else’s"

    /**
     * Possessives for every owner the references reach, joined with "and", or a
     * generic one as soon as any owner has no known name.
     */
    private fun ownersOf(refs: List<UnseenReference>, names: Map<String, String>): String {
        // Ids are deduplicated, null included, so an owner reached through several references is
        // named once: two references into Ann's events give "Ann’s".
        val owners = refs.flatMap { it.theirs }.map { it.ownerId }.distinct()
        val named = owners.map { it?.let(names::get) }
        // One unknown name switches the whole phrase to a generic one instead of naming only some
        // owners.
        return if (named.any { it == null }) {
            if (owners.size == 1) "Someone Else’s" else "Other People’s"
        } else {
            // For example, "Ann’s and Ben’s".
            named.filterNotNull().joinToString(" and ") { possessive(it) }
        }
    }

    private fun possessive(name: String) = "${name}’s"
}
