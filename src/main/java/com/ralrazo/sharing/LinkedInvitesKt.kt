@file:JvmName("LinkedInvitesKt")

package com.ralrazo.sharing

import com.ralrazo.sharing.sync.AskedOfPhone

/**
 * How long the phone may work on a request without answering before it is
 * shown as not finished.
 */
const val NOT_FINISHED_AFTER_MS = 90_000L

/**
 * How long a request may stay sent but not collected by the phone before it
 * is shown as not collected.
 */
const val NOT_COLLECTED_AFTER_MS = 45_000L

/**
 * Works out what a request is really waiting on from what the two sides have
 * said so far. An answer beats any delivery record.
 */
internal fun phoneStage(
    asked: AskedOfPhone,
    delivery: Delivery,
    now: Long,
    sentAt: Long = asked.request.at,
): PhoneRequest {
    // Delivery marks are compared with the request time. Waiting limits run from sentAt.
    val at = asked.request.at
    val answer = asked.answer
    // An answer decides the stage whatever the delivery marks say.
    if (answer != null) {
        return if (answer.worked) {
            PhoneRequest(asked.request, PhoneStage.DONE)
        } else {
            PhoneRequest(asked.request, PhoneStage.FAILED, answer.note)
        }
    }
    val stage = when {
        // Checked from furthest along to least. Limits are strict: exactly 90,000 ms is still
        // WORKING.
        delivery.collectedThrough >= at ->
            if (now - sentAt > NOT_FINISHED_AFTER_MS) PhoneStage.NOT_FINISHED else PhoneStage.WORKING
        delivery.sentThrough >= at ->
            if (now - sentAt > NOT_COLLECTED_AFTER_MS) PhoneStage.NOT_COLLECTED else PhoneStage.WAITING
        // A failure only matters when the request was never sent.
        delivery.failedAt >= at -> PhoneStage.OFFLINE
        else -> PhoneStage.SENDING
    }
    return PhoneRequest(asked.request, stage)
}
