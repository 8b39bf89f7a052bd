package com.ralrazo.data

import com.ralrazo.drafts.StoredDraft
import kotlin.comparisons.compareValues

/** Orders drafts with the most recently updated first. */
class DraftsByUpdatedDescending : Comparator<StoredDraft> {
    /**
     * b is compared against a so that larger timestamps sort first. Equal timestamps give 0.
     */
    override fun compare(a: StoredDraft, b: StoredDraft): Int =
        compareValues(b.updatedAtEpochMillis, a.updatedAtEpochMillis)
}
