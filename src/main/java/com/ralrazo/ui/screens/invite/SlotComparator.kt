/*
 * Orders published plus-one places by ascending slot; places with equal slots compare as equal.
 */
package com.ralrazo.ui.screens.invite

import com.ralrazo.sharing.eventlink.PublishedPlusOnePlace

private class SlotComparator : Comparator<PublishedPlusOnePlace> {
    override fun compare(a: PublishedPlusOnePlace, b: PublishedPlusOnePlace): Int =
        compareValues(a.slot, b.slot)
}
