/*
 * Describes one catalogue entry: its day and optional span rule, aliases and place codes.
 */
package com.ralrazo.categories

data class CatalogueEntry(
	val id: String,
	val name: String,
	val dayRule: String,
	val spanRule: String? = null,
	val aliases: List<String> = emptyList(),
	val places: Set<String> = emptySet(),
	val publicIn: Set<String> = emptySet(),
) {
	/**
	 * The name always comes first, then the aliases.
	 */
	val texts: List<String> get() = listOf(name) + aliases
}
