package com.ralrazo.ui.screens.sharing

/**
 * Two people who share one name, the one who joined first as [earlier].
 */
data class SameNamePair(val earlier: SharedWithPerson, val later: SharedWithPerson) {
    /**
     * Order matters: earlier and later with ids "a" and "b" give "a|b", and swapping them gives a
     * different key "b|a".
     */
    val key: String get() = earlier.id + "|" + later.id
}
