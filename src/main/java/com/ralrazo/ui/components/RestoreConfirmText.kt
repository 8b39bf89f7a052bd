package com.ralrazo.ui.components

import com.ralrazo.backup.RestoreLoss

/**
 * The confirmation dialog's words, held apart from the composable.
 */
object RestoreConfirmText {
    const val TITLE = "Replace Your Current Calendar?"
    const val BACKUP_FROM = "The backup from "
    const val REPLACES_EVERYTHING = " replaces everything on this phone."
    const val NOTHING_LOST = " Nothing has changed since then, so nothing will be lost."

    /** Said when the loss could not be measured: the count is unknown, not zero, so the
     *  dialog neither invents one nor claims there is nothing to lose. */
    const val UNKNOWN_LOSS = " Anything added or changed since then will be lost."
    /**
     * The counts go between these pieces: LOSS_START, then the parts joined by LOSS_AND, then
     * LOSS_END.
     */
    const val LOSS_START = " The "
    const val LOSS_AND = " and "
    const val LOSS_END = " since then will be lost."
    const val CANNOT_UNDO = "This cannot be undone."
    const val RESTORE = "Restore"

    /** The pluralised deltas that will be lost (added/changed events). */
    fun lossParts(loss: RestoreLoss): List<Pair<Int, String>> = buildList {
        if (loss.added > 0) add(loss.added to if (loss.added == 1) " event added" else " events added")
        // When added events are listed first, "events" is left out, giving "4 changed". Alone it
        // reads "1 event changed".
        if (loss.changed > 0) add(loss.changed to (if (loss.added > 0) "" else (if (loss.changed == 1) " event" else " events")) + " changed")
    }
}
