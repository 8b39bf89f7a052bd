package com.ralrazo.categories

/**
 * CatalogueIndexer calls prepare before reading entries; by default it does nothing.
 */
interface Catalogue {
	val version: Int
	val entries: List<CatalogueEntry>
	fun byId(id: String): CatalogueEntry?
	suspend fun prepare() = Unit
}
