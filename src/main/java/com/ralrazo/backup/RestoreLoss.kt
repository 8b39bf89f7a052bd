package com.ralrazo.backup

/** What restoring the backup would discard. */
data class RestoreLoss(val added: Int, val changed: Int) {
    /**
     * Negative counts are not rejected; they also make this false.
     */
    val isNothing: Boolean get() = added == 0 && changed == 0

    companion object {
        val NONE = RestoreLoss(0, 0)
    }
}
