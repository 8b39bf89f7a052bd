package com.ralrazo.ui.screens.sharing

/**
 * Sharing member cap per calendar. [maxMembers] is a runtime setting that is
 * re-read on every call, so a different value can be set without touching
 * any caller.
 *
 * The cap counts the owner: at most `maxMembers - 1` others may be shared
 * with (29 at the default cap of 30).
 */
object SharingLimit {
    const val DEFAULT_MAX_MEMBERS = 30

    /**
     * Not range-checked: 2 gives OTHERS 1 and the singular "person"; 1 gives OTHERS 0, so the
     * sentence reads "0 people".
     */
    var maxMembers: Int = DEFAULT_MAX_MEMBERS

    /** The others-only member allowance: [maxMembers] minus the owner's own slot. */
    val OTHERS: Int
        get() = maxMembers - 1

    /** User-facing sentence stating how many people the calendar can be shared with. */
    val sentence: String
        get() = "You can share your calendar with up to $OTHERS ${if (OTHERS == 1) "person" else "people"}"
}
