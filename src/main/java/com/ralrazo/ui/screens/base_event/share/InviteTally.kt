package com.ralrazo.ui.screens.base_event.share

import com.ralrazo.sharing.eventlink.Invite
import com.ralrazo.sharing.eventlink.PlusOneGuest
import com.ralrazo.sharing.eventlink.ShareOptions
import com.ralrazo.sharing.eventlink.SharedEvent

import kotlinx.datetime.LocalDate

/**
 * Where an invite stands, worked out from what came back.
 */
fun inviteStatus(invite: Invite): InviteStatus = when {
    // An unpublished link counts as not sent even if an answer is recorded.
    !invite.link.isPublished -> InviteStatus.NotSent
    invite.answer?.answer == "GOING" -> InviteStatus.Going
    invite.answer?.answer == "CANT_MAKE_IT" -> InviteStatus.CantMakeIt
    else -> InviteStatus.NotReplied
}

/** Where an invite stands on one date, or overall when no date is given. */
fun inviteStatusOn(invite: Invite, date: String?): InviteStatus {
    if (date == null) return inviteStatus(invite)
    // The publish check comes before the per-date answer, so an unpublished invite is never shown
    // as answered on a date.
    if (!invite.link.isPublished) return InviteStatus.NotSent
    return when (invite.answerOn(date)) {
        "GOING" -> InviteStatus.Going
        "CANT_MAKE_IT" -> InviteStatus.CantMakeIt
        else -> InviteStatus.NotReplied
    }
}

/**
 * The dates an answer makes an exception for, shown as "Not ..." for a going answer and
 * "Coming ..." otherwise; at most two dates are listed, the rest as a count.
 */
fun inviteDatesNote(invite: Invite): String? {
    val answer = invite.answer ?: return null
    if (answer.dates.isEmpty()) return null
    // ISO date strings sort by day as text. Unparseable entries are dropped, so they do not count
    // toward the "+n".
    val days = answer.dates.sorted()
        .mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
        .map { "${it.day} ${it.month.name.lowercase().replaceFirstChar { c -> c.uppercase() }.take(3)}" }
    // Five dates give "3 Mar, 7 Mar +3".
    val shown = days.take(2).joinToString(", ") + if (days.size > 2) " +${days.size - 2}" else ""
    return if (answer.answer == "GOING") "Not $shown" else "Coming $shown"
}

/** The plus-ones of an invite who are going. */
fun goingPlusOnes(invite: Invite): List<PlusOneGuest> =
    invite.places.mapNotNull { it.guest }.filter { it.answer == "GOING" }

/**
 * The one-line answer to "is it confirmed yet", built from the invites: a clause naming who
 * is going, with their plus-ones, and a clause for everyone else.
 */
fun inviteTallySentence(shared: SharedEvent): TallySentence {
    val going = shared.invites.filter { inviteStatus(it) == InviteStatus.Going }
    val lead = goingClause(going)
    val rest = restClause(shared.invites.filter { inviteStatus(it) != InviteStatus.Going })
    return TallySentence(lead, rest)
}

private fun goingClause(going: List<Invite>): String {
    // An empty clause lets the caller show only the rest.
    if (going.isEmpty()) return ""
    val names = going.map { it.name.firstName() }
    val guests = going.flatMap { inv -> goingPlusOnes(inv).map { it.name.orEmpty().firstName() } }
    val base = if (names.size == 1) "${names[0]} is going" else "${joinNames(names)} are going"
    if (guests.isEmpty()) return "$base."
    val guestText = if (guests.size == 1) "and so is ${guests[0]}, their plus one"
                    else "and so are ${joinNames(guests)}, their plus ones"
    return "$base, $guestText."
}

private fun restClause(others: List<Invite>): String {
    val parts = buildList {
        others.filter { inviteStatus(it) == InviteStatus.CantMakeIt }
            .map { it.name.firstName() }.takeIf { it.isNotEmpty() }
            ?.let { add("${joinNames(it)} ${if (it.size == 1) "can't" else "can't"} make it") }
        others.filter { inviteStatus(it) == InviteStatus.NotReplied }
            .map { it.name.firstName() }.takeIf { it.isNotEmpty() }
            ?.let { add("${joinNames(it)} ${if (it.size == 1) "has" else "have"} not replied yet") }
        others.filter { inviteStatus(it) == InviteStatus.NotSent }
            .map { it.name.firstName() }.takeIf { it.isNotEmpty() }
            ?.let { add("${joinNames(it.map { n -> "${n}'s" })} ${if (it.size == 1) "invite has" else "invites have"} not been sent") }
    }
    // Clauses join with ", and", for example "Ben can't make it, and Cy and Di have not replied
    // yet."
    return if (parts.isEmpty()) "" else "${parts.joinToString(", and ").replaceFirstChar { c -> c.uppercase() }}."
}

/**
 * "  Ana Lopez " gives "Ana". A blank name gives "".
 */
private fun String.firstName(): String = trim().substringBefore(' ').ifEmpty { trim() }

/** Join names with commas and a final "and". */
private fun joinNames(names: List<String>): String = when (names.size) {
    0 -> ""
    1 -> names[0]
    2 -> "${names[0]} and ${names[1]}"
    else -> names.dropLast(1).joinToString(", ") + " and " + names.last()
}

/**
 * One line of what an invite gave for the chosen details, and any plus-ones it may bring.
 */
fun inviteDetailsSummary(invite: Invite, options: ShareOptions): String {
    val parts = buildList {
        options.details.forEach { d ->
            val v = invite.values[d.name]?.trim().orEmpty()
            // Blank or missing values are left out rather than shown empty.
            if (v.isNotEmpty()) add("${d.name} $v")
        }
        if (invite.plusOnes > 0) add("may bring ${invite.plusOnes}")
    }
    return parts.joinToString(" · ")
}

/**
 * A short status line counting how the invites of an event stand.
 */
fun inviteRowSummary(shared: SharedEvent): String {
    val invites = shared.invites
    if (invites.isEmpty() && shared.anyone == null) return "Nothing sent yet"
    // The count includes going plus-ones, so one going invite with two going guests reads "3
    // going".
    val going = invites.count { inviteStatus(it) == InviteStatus.Going } +
        invites.filter { inviteStatus(it) == InviteStatus.Going }.sumOf { goingPlusOnes(it).size }
    val notReplied = invites.count { inviteStatus(it) == InviteStatus.NotReplied }
    val notSent = invites.count { inviteStatus(it) == InviteStatus.NotSent }
    val parts = buildList {
        if (going > 0) add("$going going")
        if (notReplied > 0) add("$notReplied not replied")
        if (notSent > 0) add("$notSent not sent")
        if (shared.anyone != null) add("a link for anyone")
    }
    // This fallback is reached only when every invite is can't-make-it and there is no link for
    // anyone; two such invites give "2 invited".
    return parts.joinToString(", ").ifEmpty { "${invites.size} invited" }
        .replaceFirstChar { it.uppercase() }
}

/** A one-line account of which details a note uses and who it reaches. */
fun noteReachLine(note: NoteChoice, details: List<String>): String {
    if (note.isPrivate) return "Private. Never sent."
    if (note.usesDetails.isEmpty()) return "The same for everyone."
    val uses = note.usesDetails.joinToString(" ") { "{{$it}}" }
    return when {
        // Only Name and Reference are treated as set for every invite.
        note.usesDetails.all { it == "Name" || it == "Reference" } -> "Uses $uses. Goes to everyone."
        else -> "Uses $uses, so it goes to the people with those set."
    }
}
