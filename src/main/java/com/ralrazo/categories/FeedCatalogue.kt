package com.ralrazo.categories

import com.ralrazo.data.CategoryDateCatalogue
import java.util.Locale

/**
 * The members of every data-backed category, offered to the search as entries.
 *
 * Its ids are synthesized rather than hand-written, in the shape
 * `feed:<category>:<member>`.
 *
 * @param feeds read lazily on each [prepare]; a null catalogue contributes nothing.
 * @param engineNames the lowercased names of the entries in [EngineCatalogue]. A
 *   member whose name matches one of them is dropped rather than becoming a second
 *   row beside the engine entry. Only the colliding member is dropped; every other
 *   member stays addressable.
 */
class FeedCatalogue(
    private val feeds: () -> CategoryDateCatalogue?,
    private val engineNames: Set<String> = EngineCatalogue.entries
        .mapTo(HashSet()) { it.name.lowercase(Locale.ROOT) },
) : Catalogue {

    private var current: ListCatalogue = ListCatalogue(version = 0, entries = emptyList())

    override val version: Int get() = current.version
    override val entries: List<CatalogueEntry> get() = current.entries
    override fun byId(id: String): CatalogueEntry? = current.byId(id)

    override suspend fun prepare() {
        val dates = feeds()?.allCategoryDates() ?: emptyMap()

        // Sorted, so a rebuild from an unchanged feed yields an identical list and
        // the versions match.
        val built = dates.flatMap { (category, byMember) ->
            byMember.keys.map { member -> category to member }
        }.map { (category, member) ->
            CatalogueEntry(
                id = "feed:$category:$member",
                name = words(member),
                dayRule = "$category($member)",
            )
        }.filter { it.name.lowercase(Locale.ROOT) !in engineNames }.sortedBy { it.id }

        current = ListCatalogue(version = built.map { it.id }.hashCode(), entries = built)
    }

    /**
     * Splits a member name into words, so `MotherDay` becomes `Mother Day`: a space
     * goes before every capital that follows a lowercase letter or a digit.
     */
    private fun words(member: String): String =
        member.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), " ")
}
