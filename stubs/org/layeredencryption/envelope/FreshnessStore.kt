// Stands in for the outside layered-encryption library's freshness store: the highest counter
// seen from each sender, so a sealed object replayed from the past is turned away.
package org.layeredencryption.envelope

/** Remembers, per sender, the highest counter accepted. */
interface FreshnessStore {
    /** The highest counter accepted from [sender], or null when none was. */
    fun highest(sender: String): Long?

    fun record(sender: String, counter: Long)

    /** Accepts [counter] from [sender] only when it is newer than any accepted before, and records it. */
    fun accept(sender: String, counter: Long): Boolean {
        val seen = highest(sender)
        if (seen != null && counter <= seen) return false
        record(sender, counter)
        return true
    }
}
