/*
 * Stages of a phone request; PhoneRequest.isOutstanding treats FAILED and DONE as final.
 */
package com.ralrazo.sharing

enum class PhoneStage {
    SENDING,
    OFFLINE,
    WAITING,
    WORKING,
    NOT_COLLECTED,
    NOT_FINISHED,
    FAILED,
    DONE,
}
