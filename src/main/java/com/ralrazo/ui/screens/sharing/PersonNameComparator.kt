/*
 * Sorts SharedWithPerson entries by name only, so ties and ordering come entirely from the
 * supplied string comparator.
 */
package com.ralrazo.ui.screens.sharing

internal class PersonNameComparator(
    private val comparator: Comparator<String>,
) : Comparator<SharedWithPerson> {
    override fun compare(a: SharedWithPerson, b: SharedWithPerson): Int =
        comparator.compare(a.name, b.name)
}
