package com.ralrazo.categories

/**
 * A [Catalogue] held as a list and looked up by id.
 *
 * The id index is built once, on first lookup.
 */
open class ListCatalogue(
    override val version: Int,
    override val entries: List<CatalogueEntry>,
) : Catalogue {

    /**
     * With duplicate ids, the last entry in the list wins.
     */
    private val index by lazy { entries.associateBy { it.id } }

    override fun byId(id: String): CatalogueEntry? = index[id]
}
