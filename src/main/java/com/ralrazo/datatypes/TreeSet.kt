package com.ralrazo.datatypes

/**
 * A set kept in the order of [comparator]: iteration, first() and last() follow that order, and
 * two elements the comparator ranks equal count as the same element, so adding the second leaves
 * the first in place. Equality with another set is by its elements, as for any set.
 */
class TreeSet<T>(val comparator: Comparator<in T>) : AbstractMutableSet<T>() {
    private val items = java.util.TreeSet<T>(comparator)

    /** A set in the elements' own natural order; they must be [Comparable]. */
    @Suppress("UNCHECKED_CAST")
    constructor() : this(naturalOrder<Comparable<Any>>() as Comparator<in T>)

    override val size: Int get() = items.size

    override fun add(element: T): Boolean = items.add(element)

    override fun iterator(): MutableIterator<T> = items.iterator()

    override fun contains(element: T): Boolean = items.contains(element)

    override fun remove(element: T): Boolean = items.remove(element)

    override fun clear() = items.clear()
}
