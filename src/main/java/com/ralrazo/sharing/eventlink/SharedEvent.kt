package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * One event shared by link: the sender's [options], a personal invite per person, and the link for
 * anyone, each with the link it was published under and what came back through it.
 */
@Serializable
data class SharedEvent(
    val eventId: String,
    val options: ShareOptions = ShareOptions(),
    val invites: List<Invite> = emptyList(),
    val anyone: AnyoneLink? = null,
    /** The owner's last choices for the guest list, if they made any. */
    val guestList: GuestListChoices? = null,
    /** Set once the event is withdrawn or cancelled; the links then stop. */
    val endedAt: Long? = null,
) {
    /** The personal invite with [id], if there is one. */
    fun invite(id: String): Invite? = invites.firstOrNull { it.id == id }

    /** Whether the event is still shared: not ended, and at least one link was made for it. */
    fun isLive(): Boolean = endedAt == null && (invites.isNotEmpty() || anyone != null)

    /** Every link of this event: each invite's, its plus-one places', and the link for anyone. */
    fun allLinks(): List<LinkRecord> =
        invites.flatMap { invite -> listOf(invite.link) + invite.places.flatMap { it.links } } +
            listOfNotNull(anyone?.link)
}

/** One person's invite. [places] are the plus-ones they may bring, numbered from 1. */
@Serializable
data class Invite(
    val id: String,
    val name: String,
    /** The details typed for this person, by detail name. */
    val values: Map<String, String> = emptyMap(),
    val personalNote: String? = null,
    /** Whether this person gets a ticket with their [reference] as its code. */
    val ticket: Boolean = false,
    val plusOnes: Int = 0,
    val link: LinkRecord,
    val places: List<PlusOnePlace> = emptyList(),
    /** The code that names this invite on tickets and the guest list. */
    val reference: String? = null,
) {
    /** The person's latest answer through their link, if any. */
    val answer: CollectedReply? get() = link.replies.lastOrNull { it.kind == CollectedReply.ANSWER }

    /**
     * The person's answer ("GOING", "CANT_MAKE_IT") for [date], or their answer as a whole with no
     * date. Dates named with an answer are the exceptions to it: going, except on those dates.
     */
    fun answerOn(date: String?): String? {
        val reply = answer ?: return null
        val given = reply.answer ?: return null
        if (date == null || date !in reply.dates) return given
        return when (given) {
            GOING -> CANT_MAKE_IT
            CANT_MAKE_IT -> GOING
            else -> given
        }
    }

    companion object {
        const val GOING = "GOING"
        const val CANT_MAKE_IT = "CANT_MAKE_IT"
    }
}

/** One plus-one place of an invite: its number, the links made for it, and who took it. */
@Serializable
data class PlusOnePlace(
    val slot: Int,
    val links: List<LinkRecord> = emptyList(),
    val guest: PlusOneGuest? = null,
)

/** Whoever took a plus-one place, with their answer once they gave one. */
@Serializable
data class PlusOneGuest(
    val name: String? = null,
    val answer: String? = null,
    val respondedAt: Long? = null,
)

/**
 * A link as it was published: [rid] names the blob on the relay, [secret] opens it and
 * [fingerprint] lets the reader check it. An empty [rid] is a link not made yet.
 */
@Serializable
data class LinkRecord(
    val rid: String,
    val secret: String,
    val fingerprint: String,
    val version: Int = 0,
    val expiresAt: Long = 0,
    val createdAt: Long = 0,
    /** What came back through the link, oldest first. */
    val replies: List<CollectedReply> = emptyList(),
) {
    val isPublished: Boolean get() = rid.isNotEmpty()

    /** The link as it is sent: the share link's URL carrying [rid] and [secret]. */
    fun url(): String = EventShareLink(rid, secret).url()
}

/** One reply collected through a link: an answer, or a note. */
@Serializable
data class CollectedReply(
    val id: String,
    /** [ANSWER] or [NOTE]. */
    val kind: String,
    /** "GOING" or "CANT_MAKE_IT" for an answer. */
    val answer: String? = null,
    val name: String? = null,
    /** The dates the answer makes an exception for. */
    val dates: List<String> = emptyList(),
    val text: String? = null,
    val at: Long = 0,
) {
    companion object {
        const val ANSWER = "answer"
        const val NOTE = "note"
    }
}

/** The link for anyone: one link, open to up to [capacity] replies. */
@Serializable
data class AnyoneLink(
    val link: LinkRecord,
    val capacity: Int,
)
