package com.ralrazo.sharing.eventlink

import kotlinx.serialization.Serializable

/**
 * The event as one link's reader sees it: what the host baked at send time, plus, for a personal
 * link, the [invite] it was made for, its [ticket], and how many [replies] it takes.
 */
@Serializable
data class PublishedEvent(
    val revision: Int,
    val title: String,
    val colorHex: String? = null,
    /** The sender's name, as the options gave it. */
    val hostNote: String? = null,
    val timing: PublishedTiming,
    val repeat: PublishedRepeat? = null,
    val location: PublishedLocation? = null,
    val description: String? = null,
    val notes: List<PublishedNote> = emptyList(),
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val invite: PublishedInvite? = null,
    val ticket: PublishedTicket? = null,
    val replies: PublishedReplies? = null,
    /** The host's latest change, when it is one the reader is told about. */
    val change: PublishedChange? = null,
) {
    /** Who sent the invite. */
    val organiserName: String? get() = hostNote
}

/**
 * When the event happens, in the host's wall clock and [zone]: start and end, and the
 * occurrence dates frozen at send time up to [horizonEnd].
 */
@Serializable
data class PublishedTiming(
    val startDate: String,
    val startTime: String? = null,
    val endDate: String? = null,
    val endTime: String? = null,
    val allDay: Boolean = false,
    val zone: String,
    val expandedDates: List<String> = emptyList(),
    val horizonEnd: String? = null,
) {
    val timeZone: String get() = zone
    val dates: List<String> get() = expandedDates
}

/** How the event repeats: the rule, in words and in parts, and as an RRULE where one fits. */
@Serializable
data class PublishedRepeat(
    val rule: String,
    val nlDescription: String,
    val segments: List<PublishedRulePart> = emptyList(),
    val rrule: String? = null,
    /** "NATIVE" when [rrule] says it all, "ENUMERATED" when only the dates do. */
    val fidelity: String,
    val exDates: List<String> = emptyList(),
    /** The last date it repeats on, when it ends. */
    val until: String? = null,
) {
    val inWords: String get() = nlDescription
}

/** One part of the rule in words, with a hint such as "From 3 Mar". */
@Serializable
data class PublishedRulePart(
    val nlSegment: String,
    val isExclusion: Boolean = false,
    val dateHint: String? = null,
)

@Serializable
data class PublishedLocation(
    val name: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val mapImageB64: String? = null,
    val mapImageMediaType: String? = null,
    val mapAttribution: String? = null,
) {
    val displayText: String get() = name
}

@Serializable
data class PublishedNote(
    val filename: String,
    val markdown: String,
    val modifiedAt: Long = 0,
)

/**
 * Who a personal link is for. A plus-one's link has no [name] of its own and names the person
 * whose guest it is in [guestName]; [role] says whom a reply goes to ("organiser" or "host").
 */
@Serializable
data class PublishedInvite(
    val name: String? = null,
    val note: String? = null,
    val allowedDetails: List<PublishedField> = emptyList(),
    val plusOnes: List<PublishedPlusOnePlace> = emptyList(),
    val role: String,
    val isPlusOne: Boolean = false,
    val guestName: String? = null,
) {
    val guestOf: String? get() = guestName
    val replyTo: String get() = role
}

/** A plus-one place of the reader's invite, with the links made for it. */
@Serializable
data class PublishedPlusOnePlace(
    val slot: Int,
    val links: List<PublishedChildLink> = emptyList(),
)

/** A link made for a plus-one place: what opens it, and what checks it. */
@Serializable
data class PublishedChildLink(val secret: String, val fingerprint: String)

@Serializable
data class PublishedField(val name: String, val value: String)

/** A ticket shown at the door: its code, as a QR, and the details printed on it. */
@Serializable
data class PublishedTicket(
    val reference: String,
    val format: String,
    val payload: String,
    val instruction: String,
    val fields: List<PublishedField> = emptyList(),
)

/** How many replies a link takes. */
@Serializable
data class PublishedReplies(val capacity: Int)

/** What the host changed: the [field] ("time", "place", "cancelled", "uninvited" …), what it was, and when. */
@Serializable
data class PublishedChange(
    val field: String,
    val previous: String? = null,
    val at: Long? = null,
)
