/*
 * Fixed English wording for the same-name prompt: two functions fill a name or a pair counter into
 * their text, and the rest are constant strings.
 */
package com.ralrazo.ui.screens.sharing

/**
 * The wording of the same-name prompt.
 */
object SameNameText {
    fun title(name: String) = "Two People Are Called $name"

    /**
     * Uses the position and total as given, so 2 and 5 give "Pair 2 Of 5".
     */
    fun pairCounter(position: Int, total: Int) = "Pair $position Of $total"

    const val BODY =
        "They look the same in your lists, so it is easy to choose the wrong one. " +
            "The names you type show on this phone only and are never sent to anyone."

    const val JOINED_EARLIER = "Joined earlier"

    const val JOINED_LATER = "Joined later"

    const val ALREADY_USED = "That name is already used"

    const val KEEP_NOTE = "Leave a name empty to keep it as it is."

    const val SAVE = "Save"

    const val SAVE_AND_NEXT = "Save And Next"

    const val NOT_NOW = "Not Now"
}
