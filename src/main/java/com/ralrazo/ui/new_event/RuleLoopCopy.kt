package com.ralrazo.ui.new_event

import com.ralrazo.categories.toSelectorName
import com.ralrazo.data.LoopLink
import com.ralrazo.data.RuleLoop
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.example.cal.SelectorRef

// The words shown when event rules depend on each other in a circle.
object RuleLoopCopy {

    // Longest title that still fits in the change button.
    private const val MaxNameInButton = 14

    /**
     * Spells out the circle, naming the events in the order they depend
     * on each other.
     */
    fun explainer(loop: RuleLoop, moment: LoopMoment = LoopMoment.Saving): String {
        val names = loop.links.map { it.series.title }
        // Assumes at least one link; first() throws on an empty loop.
        val first = names.first()
        // In the Standing moment the days are still worked out without the circle, so the "can't
        // be worked out" endings are dropped.
        val letDown = moment == LoopMoment.Standing
        return when (names.size) {
            // A rule that uses its own event.
            1 -> selfExplainer(loop, letDown)

            // Two rules that need each other.
            2 -> "To work out ${possessive(first)} days, Calendite needs ${possessive(names[1])}, " +
                "and ${names[1]} needs ${possessive(first)}." +
                if (letDown) "" else " So neither can be worked out."

            // Three rules can still be written out step by step.
            3 -> "To work out ${possessive(first)} days, Calendite needs ${possessive(names[1])}. " +
                "${names[1]} needs ${possessive(names[2])}, and ${names[2]} needs ${possessive(first)}." +
                if (letDown) "" else " So none of them can be worked out."

            // Longer circles point at the list of events instead.
            else ->
                "To work out ${possessive(first)} days, Calendite needs ${possessive(names[1])}. " +
                "Each event below needs the next one’s, and the last needs ${possessive(first)}."
        }
    }

    fun hint(loop: RuleLoop, moment: LoopMoment = LoopMoment.Saving): String {
        val first = loop.first.title
        // A tag is only named for a rule that uses its own event; single() is reached only with
        // exactly one link.
        val tagStep = if (loop.links.size == 1) tagThrough(loop.links.single().via, loop.first) else null
        // Branch order matters: Renaming and Standing are matched first, and what's left covers
        // saving and the event page.
        return when {
            moment == LoopMoment.Renaming && loop.links.size > 1 ->
                "Choose another name, or change one of these rules to break the circle."
            moment == LoopMoment.Renaming -> "Choose another name, or change the rule so it doesn’t use $first."
            moment == LoopMoment.Standing && loop.links.size > 1 ->
                "Until one of these rules changes, Calendite leaves out the days that depend on the circle."
            moment == LoopMoment.Standing && tagStep != null ->
                "Change the rule, or take the ${tagStep.name} tag off $first. " +
                    "Until then, Calendite works out ${possessive(first)} days without its own."
            moment == LoopMoment.Standing ->
                "Until the rule changes, Calendite works out ${possessive(first)} days without its own."
            // From here down, the rule is being saved or viewed.
            loop.links.size > 1 ->
                "Change any one of these rules to break the circle. ${possessive(first)} is the one you’re editing."
            tagStep != null -> "Change the rule, or take the ${tagStep.name} tag off $first."
            else -> "Change the rule so it doesn’t use $first."
        }
    }

    // Names the event in the button only while saving a circle of several
    // rules, and only when the title is short enough to fit.
    fun changeLabel(loop: RuleLoop, moment: LoopMoment = LoopMoment.Saving): String {
        val first = loop.first.title
        // A 14-character title still fits; a 15-character one falls back to "Change Rule".
        val plain = moment != LoopMoment.Saving ||
            loop.links.size == 1 || first.length > MaxNameInButton
        // A title like Standup gives "Change Standup’s Rule".
        return if (plain) "Change Rule" else "Change ${possessive(first)} Rule"
    }

    /**
     * The title in two parts: a lead-in and the emphasised last word.
     */
    fun title(loop: RuleLoop): Pair<String, String> =
        if (loop.links.size == 1) "This Rule Uses " to "Itself" else "These Rules Go In A " to "Circle"

    /**
     * Names the event and what's going wrong with it.
     */
    fun eyebrow(loop: RuleLoop, moment: LoopMoment = LoopMoment.Saving): String {
        val title = loop.first.title
        // The when lists every moment with no else, so a new LoopMoment won't compile until it
        // gets a state here.
        val state = when (moment) {
            LoopMoment.Saving, LoopMoment.Renaming -> "not saved yet"
            LoopMoment.EventPage -> "not saved"
            LoopMoment.Standing -> "some days left out"
        }
        // For example "Standup · some days left out".
        return "$title · $state"
    }

    // The tag of the reached event that a tag selector matched, if the
    // step went through a tag.
    fun tagThrough(via: SelectorRef, reached: EventSeries): EventTag? =
        if (via.kind == SelectorRef.Kind.TAG) {
            // Compares each tag's selector form with the selector's name; the first match wins,
            // and none gives null.
            reached.tags.firstOrNull { it.name.toSelectorName() == via.name }
        } else {
            null
        }

    /**
     * Explains a rule that uses its own event, naming the tag when the
     * rule reaches the event through one.
     */
    private fun selfExplainer(loop: RuleLoop, standing: Boolean): String {
        val name = loop.first.title
        // Only reached for one-link loops; single() throws otherwise.
        val tag = tagThrough(loop.links.single().via, loop.first)
        return if (tag != null) {
            "$name is tagged ${tag.name}, and its rule uses every event tagged ${tag.name}. " +
                "So to work out ${possessive(name)} days, Calendite needs ${possessive(name)} days."
        } else {
            "${possessive(name)} rule uses ${possessive(name)} own days" +
                if (standing) "." else ", so Calendite can’t work them out."
        }
    }

    // The one place titles flow into prose.
    private fun possessive(name: String): String = "$name’s"
}
