package com.ralrazo.categories

import com.example.cal.rules.utils.easter.EasterDay
import com.example.cal.rules.utils.season.NamedSpan
import com.example.cal.rules.utils.season.Season

/**
 * CatalogueIndexer calls prepare before reading entries; by default it does nothing.
 */
interface Catalogue {
	val version: Int
	val entries: List<CatalogueEntry>
	fun byId(id: String): CatalogueEntry?
	suspend fun prepare() = Unit
}

/**
 * The built-in computed entries: the seasons, the named spans and the Easter days, read off the
 * engine's own enums.
 */
internal fun engineEntries(): List<CatalogueEntry> = seasons() + namedSpans() + easterDays()

/** An entry for a span; its day rule matches any day within that span. */
private fun spanEntry(
    id: String,
    name: String,
    span: String,
    aliases: List<String> = emptyList(),
) = CatalogueEntry(
    id = id,
    name = name,
    dayRule = "Day__OF__$span",
    spanRule = span,
    aliases = aliases,
)

private fun seasons(): List<CatalogueEntry> =
    Season.entries.flatMap { season ->
        val western = spanEntry("season:${season.token}", season.readable, season.token)
        // Lent's Orthodox entry gets its own name and alias. Advent yields null, which
        // listOfNotNull drops, so it keeps only the Western entry.
        val orthodox = when (season) {
            Season.LENT -> spanEntry(
                "season:${season.token}:ORTHODOX",
                "Great Lent",
                "${season.token}(ORTHODOX)",
                aliases = listOf("Orthodox Lent"),
            )
            // Advent gets no Orthodox entry.
            Season.ADVENT -> null
            else -> spanEntry(
                "season:${season.token}:ORTHODOX",
                "Orthodox ${season.readable}",
                "${season.token}(ORTHODOX)",
            )
        }
        listOfNotNull(western, orthodox)
    }

private fun namedSpans(): List<CatalogueEntry> =
    NamedSpan.entries.flatMap { span ->
        val name = span.readable.removePrefix("the ")
        // A null form key gives the unqualified entry. Any other key except "WESTERN" adds the
        // form to the id and rule, e.g. token X with form ISRAEL gives id "span:X:ISRAEL" and rule
        // "X(ISRAEL)".
        span.forms.keys.mapNotNull { form ->
            when (form) {
                null -> spanEntry("span:${span.token}", name, span.token)
                // No separate entry for the Western form
                "WESTERN" -> null
                else -> spanEntry("span:${span.token}:$form", formName(name, form), "${span.token}($form)")
            }
        }
    }

/**
 * Unlisted forms fall back to a lowercased suffix, e.g. name "Foo" with form "ABC" gives "Foo
 * (abc)".
 */
private fun formName(name: String, form: String): String = when (form) {
    "ISRAEL" -> "$name in Israel"
    "ORTHODOX" -> "Orthodox $name"
    "CHAITRA" -> "Chaitra $name"
    else -> "$name (${form.lowercase()})"
}

/**
 * Days offered only in their Western form, and days offered only in their Orthodox form.
 */
private val WESTERN_ONLY = setOf(
    EasterDay.SHROVE_TUESDAY,
    EasterDay.ASH_WEDNESDAY,
    EasterDay.MOTHERING_SUNDAY,
    EasterDay.CORPUS_CHRISTI,
)
/**
 * A day in both sets would produce no entry at all.
 */
private val ORTHODOX_ONLY = setOf(EasterDay.CLEAN_MONDAY)

/** Extra names the Western entries of some days are known by. */
private val EASTER_ALIASES = mapOf(
    EasterDay.SUNDAY to listOf("Easter"),
    EasterDay.SHROVE_TUESDAY to listOf("Pancake Day"),
)

/** The places some days are kept in, as ISO 3166 codes. */
private val EASTER_PLACES = mapOf(
    EasterDay.MOTHERING_SUNDAY to setOf("GB", "GB-ENG", "GB-WLS", "GB-SCT", "GB-NIR", "IE", "IM", "JE", "GG"),
)

private fun easterDays(): List<CatalogueEntry> =
    EasterDay.entries.flatMap { day ->
        val readable = day.readable
        // SUNDAY's rule is the bare "Easter"; other days name themselves, e.g.
        // "Easter(ASH_WEDNESDAY)".
        val western = CatalogueEntry(
            id = "easter:${day.name}",
            name = readable,
            dayRule = "Easter${if (day == EasterDay.SUNDAY) "" else "(${day.name})"}",
            aliases = EASTER_ALIASES[day].orEmpty(),
            places = EASTER_PLACES[day].orEmpty(),
        ).takeUnless { day in ORTHODOX_ONLY }
        // An Orthodox-only day keeps its plain name, since no Western entry shares it. Orthodox
        // entries carry no aliases or places.
        val orthodox = CatalogueEntry(
            id = "easter:${day.name}:ORTHODOX",
            name = if (day in ORTHODOX_ONLY) day.readable else "Orthodox $readable",
            dayRule = if (day == EasterDay.SUNDAY) "Easter(ORTHODOX)" else "Easter(${day.name}, ORTHODOX)",
        ).takeUnless { day in WESTERN_ONLY }
        listOfNotNull(western, orthodox)
    }
