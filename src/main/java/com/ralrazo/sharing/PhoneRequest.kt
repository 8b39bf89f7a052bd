package com.ralrazo.sharing

import com.ralrazo.sharing.sync.InviteRequest

/**
 * Every stage but FAILED and DONE, including OFFLINE and NOT_FINISHED, counts as outstanding.
 */
data class PhoneRequest(
    val request: InviteRequest,
    val stage: PhoneStage,
    val problem: String? = null,
) {
    /** True until the request has either failed or finished. */
    val isOutstanding: Boolean get() = stage != PhoneStage.FAILED && stage != PhoneStage.DONE
}
