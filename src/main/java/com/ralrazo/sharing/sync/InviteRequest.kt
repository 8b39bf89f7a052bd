package com.ralrazo.sharing.sync

import com.ralrazo.sharing.eventlink.GuestListChoices
import com.ralrazo.sharing.eventlink.InviteChoices
import kotlinx.serialization.Serializable

/**
 * Something a linked device asks the phone to do about one event's invitations: [action] is
 * "publish" (with [choices]), "withdraw", "cancel", "check-replies" or "guest-list" (with
 * [guestList]), asked at [at].
 */
@Serializable
data class InviteRequest(
    val id: String,
    val eventId: String,
    val action: String,
    val choices: InviteChoices? = null,
    val guestList: GuestListChoices? = null,
    val at: Long,
)

/** The phone's answer to a request: whether it [worked], and a [note] on why not. */
@Serializable
data class InviteAnswer(
    val worked: Boolean,
    val note: String? = null,
    val at: Long,
)

/** A request this device made of the phone, with the phone's answer once it gave one. */
data class AskedOfPhone(
    val request: InviteRequest,
    val answer: InviteAnswer? = null,
)
