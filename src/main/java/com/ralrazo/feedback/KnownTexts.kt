package com.ralrazo.feedback

import com.ralrazo.datasource.toPascalCase
import com.ralrazo.models.EventSeries
import com.ralrazo.models.EventTag
import com.ralrazo.models.toSlug

/**
 * The personal terms a calendar holds — its events, their tags, their partners, their places,
 * links, phone numbers, and the rules they parse to — gathered so a report redacts exactly the
 * words *this* calendar uses rather than guessing.
 */
public object KnownTexts {

    /**
     * Every term worth redacting from [events], each labelled with its [KnownTextKind]. Each
     * container's and each member's (inner and variant events) title is swept together with its
     * derived forms and slug, plus their tags, places, links, phone numbers, rules and ids, along
     * with the given [tags] and [partnerNames].
     * Blank entries are dropped and duplicates keep their first kind.
     */
    public fun from(
        events: List<EventSeries>,
        tags: List<EventTag>,
        partnerNames: List<String>,
    ): List<KnownText> {
        // Members follow their container, and every later step walks this same list, so inner and
        // variant events are swept like any top-level event.
        val all = events.flatMap { listOf(it) + it.innerEvents + it.variantEvents }
        return buildList {
            // Step order decides which kind survives distinctBy below: a text that is both a title
            // and a tag stays TITLE, and ids come last.
            all.forEach { event -> addAll(named(event.title, KnownTextKind.TITLE)) }
            all.forEach { event ->
                val slug = event.slug.takeUnless { it == EMPTY_SLUG }
                // The stored slug is skipped when it is the placeholder; a title that is itself
                // "event" still yields it through slugOf.
                if (slug != null) add(KnownText(text = slug, kind = KnownTextKind.TITLE))
            }
            (tags + all.flatMap { it.tags }).forEach { tag ->
                addAll(named(tag.name, KnownTextKind.TAG))
            }
            partnerNames.forEach { name -> addAll(named(name, KnownTextKind.PARTNER)) }
            all.forEach { event -> addAll(places(event)) }
            // Both the address and the label are redacted; a blank label is dropped by the filter
            // below.
            all.flatMap { it.links }.forEach { link ->
                add(KnownText(text = link.url, kind = KnownTextKind.LINK))
                add(KnownText(text = link.title, kind = KnownTextKind.LINK))
            }
            all.flatMap { it.phoneNumbers }.forEach { phone ->
                add(KnownText(text = phone.number, kind = KnownTextKind.PHONE))
            }
            // Rules are added raw; an event with a blank rule contributes nothing once filtered.
            all.forEach { event -> add(KnownText(text = event.dslRule, kind = KnownTextKind.RULE)) }
            all.forEach { event -> add(KnownText(text = event.id, kind = KnownTextKind.EVENT)) }
        }
            .filter { it.text.isNotBlank() }
            .distinctBy { it.text }
    }

    /**
     * Every term about one [event] and its calendar — its title, and the calendar's own [ownerName]
     * when it has one. Blank entries are dropped.
     */
    public fun of(event: EventSeries, ownerName: String?): List<String> =
        listOfNotNull(event.title, ownerName).filter(String::isNotBlank)

    /** A name in its display, PascalCase, and slug forms, so each is redacted. */
    private fun named(name: String, kind: KnownTextKind): List<KnownText> =
        listOfNotNull(name, toPascalCase(name), slugOf(name))
            .map { text -> KnownText(text = text, kind = kind) }

    /**
     * Its slug, or null when the name has none of its own: toSlug floors an empty result to the
     * placeholder "event", which would redact every stray "event" a report names. A name that is
     * itself "event" keeps its slug.
     */
    private fun slugOf(name: String): String? {
        val slug = name.toSlug()
        // A name with nothing left to slug gives null, while " Event " trims to "Event", matches
        // ignoring case and keeps "event".
        return slug.takeUnless { slug == EMPTY_SLUG && !name.trim().equals(EMPTY_SLUG, ignoreCase = true) }
    }

    /**
     * A place in every form it is known by — its combined display text, its room, and its floor
     * on its own.
     */
    private fun places(event: EventSeries): List<KnownText> {
        // No location means no place terms; a null room or floor is skipped by listOfNotNull.
        val location = event.location ?: return emptyList()
        return listOfNotNull(location.displayText, location.room, location.floor)
            .map { text -> KnownText(text = text, kind = KnownTextKind.PLACE) }
    }

    /**
     * The slug `toSlug` returns for a name with nothing left to slug, which [slugOf] treats as an
     * absent title form rather than redacting the word.
     */
    private const val EMPTY_SLUG: String = "event"
}
