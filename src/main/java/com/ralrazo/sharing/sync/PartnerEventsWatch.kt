package com.ralrazo.sharing.sync

import java.util.concurrent.CopyOnWriteArrayList

/** Tells whoever observes it that partner events changed: arrived, were answered or resent. */
object PartnerEventsWatch {
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    /** Calls [onChanged] on every change from now on. */
    fun observe(onChanged: () -> Unit) {
        observers += onChanged
    }

    /** Announces a change to every observer. */
    fun changed() {
        observers.forEach { it() }
    }
}
