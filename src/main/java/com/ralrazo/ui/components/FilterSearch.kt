package com.ralrazo.ui.components

/**
 * Filter Search. Holds the typed query and reports whether it filters anything.
 */
class FilterSearch(
    // The text typed into the search field.
    val query: String,
    val onQueryChange: (String) -> Unit,
) {
    // Filtering is active only while something is typed — a blank field filters
    // nothing.
    val isActive: Boolean get() = query.isNotBlank()
}
